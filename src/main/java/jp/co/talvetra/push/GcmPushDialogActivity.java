/*
 * Shows the last saved push title and description in an alert dialog. Its positive button opens
 * MainActivity, and the negative button and the back key finish this activity.
 */
package jp.co.talvetra.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class GcmPushDialogActivity extends Activity {
    Activity contextView = this;

    private String title;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GcmIntentService saves both values before it starts this activity. A missing key gives
        // empty text.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String title = settings.getString("push_notification_title", "");
        String description = settings.getString("push_notification_description", "");

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(GcmPushDialogActivity.this);

        alertDlg.setTitle(title).
        setIcon(getResources().getIdentifier("ic_launcher", "drawable", getPackageName())).
        setMessage(description).
        setPositiveButton("ゲームへ", new PositiveClickListener(this)).
        setNegativeButton("閉じる", new NegativeClickListener(this));

        alertDlg.setOnKeyListener(new BackKeyListener(this));

        AlertDialog alert = alertDlg.create();

        // Taps outside the dialog are ignored, so it stays up until a button or key closes it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
}
