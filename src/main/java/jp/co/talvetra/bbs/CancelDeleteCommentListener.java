/*
 * Cancel handler for the comment delete dialog; it does nothing, so no delete request is sent.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

final class CancelDeleteCommentListener implements DialogInterface.OnClickListener {

    CancelDeleteCommentListener(BbsManager bbs) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // キャンセルボタン押下時の処理
    }
}
