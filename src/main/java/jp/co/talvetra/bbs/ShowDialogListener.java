/*
 * Chains dialogs: on click it shows a dialog from the stored builder, so the pay flow's intro
 * dialog leads to the birthday input.
 */
package jp.co.talvetra.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ShowDialogListener implements DialogInterface.OnClickListener {
    private final AlertDialog.Builder builder;
    private GameWebBridge bridge;

    ShowDialogListener(GameWebBridge bridge, AlertDialog.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancel-on-touch-outside is turned off, so the new dialog ends only through its buttons
        // or key handling.
        builder.show().setCanceledOnTouchOutside(false);
    }
}
