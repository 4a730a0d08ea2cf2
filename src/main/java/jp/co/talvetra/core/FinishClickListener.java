/*
 * Dialog button handler that finishes the activity held by the owning GameWebViewClient; used as
 * the error dialog's negative choice.
 */
package jp.co.talvetra.core;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
	private GameWebViewClient owner;

	FinishClickListener(GameWebViewClient owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.activity.finish();
	}
}
