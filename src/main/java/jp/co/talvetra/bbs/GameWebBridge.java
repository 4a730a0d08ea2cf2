/*
 * Implements GameBridge for an Activity whose layout holds a WebView named webView1. Screen
 * requests start other activities, audio and volume calls go straight to an AudioPlayer, and push
 * settings are read from and saved to AppState.settings. A purchase runs through a chain of
 * dialogs: pay sets AppState.finished, then shows the age-check intro, the birthday input handled
 * by BirthdayInputListener, or the confirmation from createPurchaseConfirmDialog. Its positive
 * button starts PurchaseActivity through PurchaseStartListener. AppState.finished is the shared
 * guard that stops a second pay call from opening another chain while one is open.
 */
package jp.co.talvetra.bbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.talvetra.activity.BbsActivity;
import jp.co.talvetra.activity.ItemPaymentActivity;
import jp.co.talvetra.activity.LoginActivity;
import jp.co.talvetra.activity.PaymentActivity;
import jp.co.talvetra.audio.AudioPlayer;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DialogHelper;
import jp.co.talvetra.core.IntegerInputFilter;

public final class GameWebBridge implements GameBridge {
    /**
     * Package-private so the dialog listeners in this package can use it as their context and to
     * start activities.
     */
    Activity activity = null;
    private WebView webView = null;
    private AudioPlayer audio = null;
    private String backButtonCallback = "";
    private Bundle extras;

    public GameWebBridge(Activity activity, AudioPlayer audio) {
        this.activity = activity;
        // The view is looked up by resource name at construction, so the Activity's content view
        // must already be set.
        webView = (WebView) this.activity.findViewById(this.activity.getResources().getIdentifier("webView1", "id", this.activity.getPackageName()));
        this.audio = audio;
    }

    final AlertDialog createPurchaseConfirmDialog(String productId, String productTitle, String callbackUrl) {
        // The purchase key is read when the dialog is built, not when the button is pressed, and
        // it travels to PurchaseActivity with the SKU and callback.
        final String purchaseKey = AppState.settings.getPurchaseKey();
        AlertDialog.Builder buyDialogBuilder = new AlertDialog.Builder(activity);
        buyDialogBuilder.setTitle("購入確認");
        buyDialogBuilder.setMessage("「" + productTitle + "」規約に同意してGooglePlayの購入処理に進みます。");
        buyDialogBuilder.setPositiveButton("次へ", new PurchaseStartListener(this, productId, purchaseKey, callbackUrl));
        buyDialogBuilder.setNegativeButton("キャンセル", new BuyingDismissListener(this));
        buyDialogBuilder.setOnKeyListener(new BackKeyListener(this));
        // Returned without being shown; both callers disable cancel-on-touch-outside before
        // showing it, so it ends only through its buttons or the back-key listener.
        return buyDialogBuilder.create();
    }

    public void resetGame() {
        // Works on AppState.webView, the shared view, rather than this bridge's own webView field.
        AppState.gameSessionId = "";
        AppState.webView.stopLoading();
        stopBgm();
        AppState.showSplash();
    }

    public void showLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    public void showPay() {
        Intent intent = new Intent(activity, PaymentActivity.class);
        activity.startActivity(intent);
    }

    public void showCommunity() {
        Intent intent = new Intent(activity, BbsActivity.class);
        activity.startActivity(intent);
    }

    public void showItemPay(int coin, String name, int price, int amount, String description, String imgPath, String payId, String callbackPath, String endpointUrl) {
        Intent intent = new Intent(activity, ItemPaymentActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("user_coin", coin);
        extras.putString("title", name);
        extras.putInt("price", price);
        extras.putInt("quantity", amount);
        extras.putString("description", description);
        extras.putString("img_url", imgPath);
        extras.putString("payment_id", payId);
        extras.putString("callback_url", callbackPath);
        extras.putString("endpoint_url", endpointUrl);
        intent.putExtras(extras);
        // The outcome is delivered to the host Activity's onActivityResult under
        // ItemPaymentActivity.REQUEST_CODE.
        activity.startActivityForResult(intent, ItemPaymentActivity.REQUEST_CODE);
    }

    public void pay(String productId, String productTitle, boolean autoRenewing, String callbackUrl) {
        // A null or empty product id, or a purchase chain already open, returns without any
        // dialog. Otherwise the flag is set at once, so repeated calls from the page are ignored
        // until a listener clears it.
        if (productId == null || productId.equals("") || AppState.finished) {
            return;
        } else {
            AppState.finished = true;
        }

        String log = "isBuying: " + AppState.finished;
        // a registered birth date under 20 years blocks the purchase
        if (!(AppState.settings.getAgeYear() > 1880) || AppState.settings.isAdult()) {
            AlertDialog.Builder birthdayInputDialogBuilder = new AlertDialog.Builder(activity);
            birthdayInputDialogBuilder.setTitle("確認");
            birthdayInputDialogBuilder.setMessage("生年月を入力してください");

            LinearLayout inputLayout = new LinearLayout(activity);
            inputLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout birthdayInputLayout = new LinearLayout(activity);
            birthdayInputLayout.setOrientation(LinearLayout.HORIZONTAL);
            birthdayInputLayout.setGravity(Gravity.CENTER);

            // Each field is capped by a LengthFilter (four digits for the year, two for the month)
            // and a digits key listener; BirthdayInputListener parses their text later.
            final EditText birthdayYearEditText = new EditText(activity);
            // TextView.setWidth takes pixels, so these widths do not scale with screen density.
            birthdayYearEditText.setWidth(140);
            birthdayYearEditText.setKeyListener(new DigitsKeyListener());
            birthdayYearEditText.setRawInputType(Configuration.KEYBOARD_12KEY);
            birthdayYearEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(4),
                    new IntegerInputFilter()
            });
            birthdayInputLayout.addView(birthdayYearEditText);

            TextView yearLabel = new TextView(activity);
            yearLabel.setText("年");
            yearLabel.setWidth(50);
            birthdayInputLayout.addView(yearLabel);

            final EditText birthdayMonthEditText = new EditText(activity);
            birthdayMonthEditText.setWidth(100);
            birthdayMonthEditText.setKeyListener(new DigitsKeyListener());
            birthdayMonthEditText.setRawInputType(Configuration.KEYBOARD_12KEY);
            birthdayMonthEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(2),
                    new IntegerInputFilter()
            });
            birthdayInputLayout.addView(birthdayMonthEditText);

            TextView monthLabel = new TextView(activity);
            monthLabel.setText("月 生まれ");
            monthLabel.setWidth(150);
            birthdayInputLayout.addView(monthLabel);

            inputLayout.addView(birthdayInputLayout);
            birthdayInputDialogBuilder.setView(inputLayout);
            // The listeners receive the fields themselves, not their text, so the values are read
            // only when the button is pressed.
            birthdayInputDialogBuilder.setPositiveButton("次へ", new BirthdayInputListener(this, birthdayYearEditText, birthdayMonthEditText, productId, productTitle, callbackUrl));
            birthdayInputDialogBuilder.setNegativeButton("キャンセル", new PurchaseCancelListener(this));
            birthdayInputDialogBuilder.setOnKeyListener(new BackKeyListener(this));

            // no birth date registered yet: ask for it first
            if (AppState.settings.getAgeYear() == 0 && AppState.settings.getAgeMonth() == 0) {
                AlertDialog.Builder homeDialogBuilder = new AlertDialog.Builder(activity);
                homeDialogBuilder.setTitle("年齢認証");
                homeDialogBuilder.setMessage("年齢認証を行います。\n生年月の入力をお願い致します。\nなお、ご登録は一度のみとなり、\n次回以降の入力は不要です。");
                // The intro dialog hands over to the birthday input built above. Both end only
                // through their buttons, so the guard is not left set.
                homeDialogBuilder.setPositiveButton("次へ", new ShowDialogListener(this, birthdayInputDialogBuilder));
                homeDialogBuilder.setOnKeyListener(new BackKeyListener(this));
                homeDialogBuilder.show().setCanceledOnTouchOutside(false);
            } else {
                // When a birth date is stored and passes the test above, the birthday dialog built
                // above goes unused and the confirmation opens directly.
                AlertDialog dialog = createPurchaseConfirmDialog(productId, productTitle, callbackUrl);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } else {
            // A stored under-age birth date clears the guard set above, since no dialog in this
            // branch clears it.
            AppState.finished = false;

            DialogHelper dialogHelper = new DialogHelper(activity);
            dialogHelper.showMessageDialog(
                    "情報",
                    "20歳未満の方はコインを購入することができません");
            AppState.finished = false;
        }
    }

    public final void playBgm(String name) {
        audio.playBgm(name);

        // Re-applies the current BGM volume to the track just started.
        audio.setVolumeBgm(audio.getVolumeBgm());
    }

    public final void setVolumeBgm(int vol) {
        audio.setVolumeBgm(vol);
    }

    public final int getVolumeBgm() {
        return audio.getVolumeBgm();
    }

    public final void stopBgm() {
        audio.stopBgm();
    }

    public final int playSe(String name) {
        return audio.playSe(name);
    }

    public final void setVolumeSe(int vol) {
        audio.setVolumeSe(vol);
    }

    public final int getVolumeSe() {
        return audio.getVolumeSe();
    }

    public final void stopSe(int id) {
        audio.stopSe(id);
    }

    public final void setBackButtonCallback(String callback) {
        backButtonCallback = callback;
    }

    public final String getBackButtonCallback() {
        return backButtonCallback;
    }
    
    public final void setVolumeHistoryBgm(int vol){
        audio.setVolumeHistoryBgm(vol);
    }
    
    public final int getVolumeHistoryBgm(){
        return  audio.getVolumeHistoryBgm();
    }
    
    public final void setVolumeHistorySe(int vol){
        audio.setVolumeHistorySe(vol);
    }
    
    public final int getVolumeHistorySe(){
        return audio.getVolumeHistorySe();
    }

    public final void vibrate(long milliseconds) {
        // Zero is taken as a request for the default length: vibrate(0) runs for 500 ms, while
        // vibrate(200) runs for 200 ms.
        if (milliseconds == 0) milliseconds = 500;
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public final int getViewWidth() {
        // View.getWidth and getHeight return 0 until the WebView has been laid out.
        return webView.getWidth();
    }

    public final int getViewHeight() {
        return webView.getHeight();
    }

    public int getPushNotificationStatus() {
        return AppState.settings.getPushNotificationStatus();
    }

    public void setPushNotificationStatus(int setting) {
        AppState.settings.setPushNotificationStatus(setting);
        // Saved immediately, so the choice persists without a separate save call.
        AppState.settings.savePreferences();
    }

    public String getOs() {
        // A fixed string, as this bridge runs only on Android.
        return "Android";
    }
}
