/*
 * Key listener for a dialog that consumes the back and search keys and leaves every other key to
 * normal handling.
 */
package jp.co.talvetra.bbs;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyListener implements DialogInterface.OnKeyListener {

    private GameWebBridge owner;

    BackKeyListener(GameWebBridge owner) {
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {

        // 戻るキーと検索キーはダイアログ表示中は無効にする
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_SEARCH:
            // Returning true marks the event as consumed, so default key handling never sees it.
            return true;
        default:
            return false;
        }
    }
}
