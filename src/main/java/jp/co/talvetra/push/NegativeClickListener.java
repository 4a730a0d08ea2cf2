/*
 * Handles the push dialog's negative button by cancelling the dialog and finishing
 * GcmPushDialogActivity without opening anything else.
 */
package jp.co.talvetra.push;

import android.content.DialogInterface;

final class NegativeClickListener implements
DialogInterface.OnClickListener {
    private GcmPushDialogActivity activity;

    NegativeClickListener(GcmPushDialogActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dlg, int sumthin) {
            dlg.cancel();
            activity.finish();
    }
}
