/*
 * OK handler for the empty-comment error dialog. It does nothing, because
 * HideLoadingAfterCommentError already hides the loader.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

final class EmptyCommentDialogListener implements DialogInterface.OnClickListener {

    private BbsManager bbs;

    EmptyCommentDialogListener(BbsManager bbs) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 確認ボタン押下時は何もしない
    }
}
