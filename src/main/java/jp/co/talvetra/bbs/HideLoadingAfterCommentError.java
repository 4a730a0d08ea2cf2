/*
 * Runnable that BbsManager posts to the UI thread after an empty-comment error, to hide the page
 * loader.
 */
package jp.co.talvetra.bbs;

final class HideLoadingAfterCommentError implements Runnable {

    private BbsManager bbs;

    HideLoadingAfterCommentError(BbsManager bbs) {
        this.bbs = bbs;
    }

    @Override
    public final void run() {
        bbs.webView.loadUrl("javascript:$.mobile.loading('hide');");
    }
}
