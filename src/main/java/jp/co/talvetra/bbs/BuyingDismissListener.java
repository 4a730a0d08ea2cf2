/*
 * Dialog button handler that resets the shared AppState.finished flag to false when clicked.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;

import jp.co.talvetra.core.AppState;

final class BuyingDismissListener implements DialogInterface.OnClickListener {

    private GameWebBridge owner;

    BuyingDismissListener(GameWebBridge owner) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The field is static, so every later reader of AppState sees the reset.
        AppState.finished = false;
        StringBuilder sb = new StringBuilder();
        sb.append("isBuying: ").append(AppState.finished);
    }
}
