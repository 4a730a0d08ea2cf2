/*
 * Runnable posted to the UI thread after an empty-title error, to hide the page loader.
 */
package jp.co.talvetra.bbs;

final class HideLoadingAfterTitleError implements Runnable {

    private BbsManager bbs;

    HideLoadingAfterTitleError(BbsManager bbs) {
        this.bbs = bbs;
    }

    @Override
    public final void run() {
        bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
    }
}
