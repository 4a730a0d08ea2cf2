/*
 * Confirm handler for deleting a comment. It keeps the three ids and, on click, POSTs an empty
 * body to the comment delete path, handing the response to DeleteCommentResultCallback.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

import jp.co.talvetra.api.HttpRequestTask;
import jp.co.talvetra.core.AppState;

final class DeleteCommentConfirmListener implements DialogInterface.OnClickListener {

    private final int bbsId;
    private final int threadId;
    private final int commentId;
    private BbsManager bbs;

    DeleteCommentConfirmListener(BbsManager bbs, int bbsId, int threadId,
            int commentId) {
        this.bbsId = bbsId;
        this.threadId = threadId;
        this.commentId = commentId;
    }

    /**
     * With ids 3, 7 and 12, the POST goes to /api/rest/bbs/3/delete/7/12 under the server URL.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // OK button

        String url = String.valueOf(AppState.settings.getServerUrl()) +
                "/api/rest/bbs/" + bbsId + "/delete/" + threadId + "/" + commentId;
        new HttpRequestTask(url, "POST", "",
                new DeleteCommentResultCallback(this)).execute();
    }
}
