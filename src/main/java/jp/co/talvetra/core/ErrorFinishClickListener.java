/*
 * Dialog button listener that finishes the activity held by its DialogHelper, whichever button was
 * pressed.
 */
package jp.co.talvetra.core;

import android.content.DialogInterface;

final class ErrorFinishClickListener implements DialogInterface.OnClickListener {
	private DialogHelper owner;
	ErrorFinishClickListener(DialogHelper owner) {
		this.owner = owner;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
