/*
 * A dialog button listener whose onClick does nothing; the dialog still closes through the
 * platform's default button handling.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private BbsManager bbs;

    DismissClickListener(BbsManager bbs){ }
    @Override
	public final void onClick(DialogInterface dialog, int which) {
    }
}
