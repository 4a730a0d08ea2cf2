/*
 * Handles the push dialog's positive button by opening MainActivity from the dialog activity and
 * then finishing that activity.
 */
package jp.co.talvetra.push;

import android.content.DialogInterface;
import android.content.Intent;

import jp.co.talvetra.activity.MainActivity;

final class PositiveClickListener implements
DialogInterface.OnClickListener {
    private GcmPushDialogActivity activity;

    PositiveClickListener(GcmPushDialogActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      Intent intent = new Intent(activity.contextView, MainActivity.class);
      activity.contextView.startActivity(intent);
      // The activity finishes after the start call, so MainActivity takes the dialog's place.
      activity.finish();
    }
}
