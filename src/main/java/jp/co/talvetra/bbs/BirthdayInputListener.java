/*
 * Handles the positive button of the birth year and month dialog built by GameWebBridge.pay. It
 * reads both text fields and rejects empty, pre-1880, out-of-range-month or future input with an
 * error dialog. Otherwise it stores the values in AppState.settings, then chooses between the
 * purchase confirmation and a refusal according to isAdult.
 */
package jp.co.talvetra.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Calendar;

import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DialogHelper;

/**
 * Validates the birth year and month entered. If valid, it saves them and, for adults, opens the
 * purchase confirmation, whose buttons and the purchase result clear AppState.finished. Every other
 * path clears it here, so no path leaves a later pay call blocked.
 */
final class BirthdayInputListener implements DialogInterface.OnClickListener {
    private final String productTitle;
    private final EditText birthdayMonthEditText;
    private final EditText birthdayYearEditText;
    private final String productId;
    private final String callbackUrl;
    private GameWebBridge bridge;

    BirthdayInputListener(GameWebBridge bridge, EditText birthdayYearEditText, EditText birthdayMonthEditText, String productId, String productTitle, String callbackUrl) {
        this.bridge = bridge;
        this.birthdayYearEditText = birthdayYearEditText;
        this.birthdayMonthEditText = birthdayMonthEditText;
        this.productId = productId;
        this.productTitle = productTitle;
        this.callbackUrl = callbackUrl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogHelper dialogHelper = new DialogHelper(bridge.activity);

        // The empty checks come first because Integer.parseInt throws on an empty string; the year
        // is checked before the month, so only the first missing field is reported.
        if (birthdayYearEditText.getText().toString().equals("")) {
            dialogHelper.showMessageDialog(
                    "入力エラー",
                    "「年」が正しく入力されませんでした。\n再度やり直してください");
            AppState.finished = false;
            return;
        }

        String yearStr = birthdayYearEditText.getText().toString();
        if (birthdayMonthEditText.getText().toString().equals("")) {
            dialogHelper.showMessageDialog(
                    "入力エラー",
                    "「月」が正しく入力されませんでした。\n再度やり直してください");
            AppState.finished = false;
            return;
        }

        String monthStr = birthdayMonthEditText.getText().toString();
        // GameWebBridge.pay limits these fields to four and two characters and gives them a digits
        // key listener, so these parses see short digit strings.
        int birthdayY = Integer.parseInt(yearStr);
        int birthdayM = Integer.parseInt(monthStr);

        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding one puts currentMonth in the same 1 to 12 range
        // as the entered month.
        int currentMonth = cal.get(Calendar.MONTH) + 1;

        if (birthdayY < 1880) {
            dialogHelper.showMessageDialog(
                    "入力エラー",
                    "「年」が正しく入力されませんでした。\n再度やり直してください");
            AppState.finished = false;
        } else if (birthdayM <= 0 || birthdayM > 12) {
            dialogHelper.showMessageDialog(
                    "入力エラー",
                    "「月」が正しく入力されませんでした。\n再度やり直してください");
            AppState.finished = false;
        } else if (birthdayY * 12 + birthdayM > currentYear * 12 + currentMonth) {
            dialogHelper.showMessageDialog(
                    "入力エラー",
                    "時間が正しく入力されませんでした。\n再度やり直してください");
            AppState.finished = false;
        } else {
            // Once this is saved, later pay calls find a year of at least 1880, skip the age-check
            // intro and go straight to the confirmation or the under-age refusal.
            AppState.settings.setAgeYear(birthdayY);
            AppState.settings.setAgeMonth(birthdayM);
            AppState.settings.savePreferences();

            if (AppState.settings.isAdult()) {
                AlertDialog confirmDialog = bridge.createPurchaseConfirmDialog(productId, productTitle, callbackUrl);
                confirmDialog.setCanceledOnTouchOutside(false);
                confirmDialog.show();
            } else {
                AppState.finished = false;
                dialogHelper.showMessageDialog(
                        "情報",
                        "20歳未満の方はコインを購入することができません");
            }
        }
    }
}
