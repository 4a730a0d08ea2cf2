/*
 * Positive-button handler that only dismisses the clicked dialog, so the activity keeps running.
 */
package jp.co.talvetra.core;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	private DialogHelper owner;
	DismissClickListener(DialogHelper owner) {
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
