/*
 * Confirm handler for deleting a thread. It keeps both ids and, on click, POSTs an empty body to
 * the thread delete path, passing the response to DeleteThreadResultCallback.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

import jp.co.talvetra.api.HttpRequestTask;
import jp.co.talvetra.core.AppState;

final class DeleteThreadConfirmListener implements DialogInterface.OnClickListener {

    private final int bbsId;
    private final int threadId;
    private BbsManager bbs;

    DeleteThreadConfirmListener(BbsManager bbs, int bbsId, int threadId) {
        this.bbsId = bbsId;
        this.threadId = threadId;
    }

    /**
     * With bbsId 3 and threadId 7, the POST goes to /api/rest/bbs/3/delete/7.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // OK button

        String url = String.valueOf(AppState.settings.getServerUrl()) +
                "/api/rest/bbs/" + bbsId + "/delete/" + threadId;
        new HttpRequestTask(url, "POST", "",
                new DeleteThreadResultCallback(this)).execute();

    }
}
