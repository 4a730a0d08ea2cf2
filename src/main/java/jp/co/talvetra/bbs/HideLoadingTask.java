/*
 * A Runnable that hides the jQuery Mobile loading indicator in the BbsManager's WebView by loading
 * a javascript: URL.
 */
package jp.co.talvetra.bbs;

final class HideLoadingTask implements Runnable {
    private BbsManager bridge = null;

    HideLoadingTask(BbsManager bridge) {
        this.bridge = bridge;
    }

    public final void run() {
        bridge.webView.loadUrl("javascript:$.mobile.loading('hide');");
    }
}
