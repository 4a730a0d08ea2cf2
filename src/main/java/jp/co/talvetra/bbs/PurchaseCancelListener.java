/*
 * The cancel button of the birthday input dialog; it clears AppState.finished so the next pay call
 * can open a new purchase chain.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

import jp.co.talvetra.core.AppState;

final class PurchaseCancelListener implements DialogInterface.OnClickListener {
    private GameWebBridge bridge;

    PurchaseCancelListener(GameWebBridge bridge) { }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppState.finished = false;

        String log = "isBuying: " + AppState.finished;
    }
}
