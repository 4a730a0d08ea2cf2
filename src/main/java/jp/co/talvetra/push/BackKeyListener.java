/*
 * Handles keys pressed while the push dialog is open: the search key is swallowed, and the back
 * key finishes GcmPushDialogActivity.
 */
package jp.co.talvetra.push;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    private GcmPushDialogActivity activity;

    BackKeyListener(GcmPushDialogActivity a) {
        activity = a;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
        KeyEvent event) {
    	boolean eventhandled = false;

    	switch (keyCode) {
    	case KeyEvent.KEYCODE_SEARCH:
    	    eventhandled = true;
    	    break;
    	case KeyEvent.KEYCODE_BACK:
    	    activity.contextView.finish();
    	    break;
    	}
    	// Back still returns false, so the dialog's own back handling runs too.
    	return eventhandled;
    }
}
