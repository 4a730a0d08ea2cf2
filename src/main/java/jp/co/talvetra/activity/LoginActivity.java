/*
 * Collects a mail address and password, checks that both are filled in, then runs UserLoginTask
 * off the main thread to call ApiClient.login while a non-cancelable progress dialog covers the
 * screen. The task reads mMail and mPassword straight from the activity, so attemptLogin must set
 * them before it calls execute. On success the task stores the pending login's unique_id, user_id,
 * password and grade in AppState and saves the mail address. The activity then opens
 * AuthCodeActivity and finishes itself. Any network failure or server error text is shown in an
 * alert, and the user stays on this screen.
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.json.JSONObject;

import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.data.ValueHolder;

/**
 * ログインアクティビティ(メールアドレスとパスワードで認証コードを受け取る)
 */
public class LoginActivity extends Activity {
    // メールアドレス、パスワードのエンタリフィールド
    private EditText mailEntry, passwordEntry;

    // プログレスダイアログ
    Dialog dlg;

    // 入力値
    String mMail, mPassword;

    /**
     * 画面生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts and ids are looked up by name at run time; getIdentifier returns 0 when no
        // resource has that name, so every name here must match the resources exactly.
        setContentView(getResources().getIdentifier("activity_login", "layout", getPackageName()));

        mailEntry = (EditText) findViewById(getResources().getIdentifier("login_mail", "id", getPackageName()));
        passwordEntry = (EditText) findViewById(getResources().getIdentifier("login_password", "id", getPackageName()));
        // Prefills the mail address that the last accepted login saved through AppState.settings.
        mailEntry.setText(AppState.settings.getMailAddress());

        // ログインボタン
        findViewById(getResources().getIdentifier("login_button", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // プログレスダイアログ
        dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(getResources().getIdentifier("custom_progress", "layout", getPackageName()));
        // Not cancelable, so the back key can't dismiss it while the task runs; onPostExecute
        // dismisses it on both outcomes.
        dlg.setCancelable(false);
    }

    /**
     * ログイントリガ
     */
    public void attemptLogin() {
        // Kept in fields rather than passed as task parameters, because doInBackground reads them
        // back through the activity reference.
        mMail = mailEntry.getText().toString();
        mPassword = passwordEntry.getText().toString();

        // 未入力チェック
        if (TextUtils.isEmpty(mMail)) {
            showError("エラー", "メールアドレスを入力してください");
        } else if (TextUtils.isEmpty(mPassword)) {
            showError("エラー", "パスワードを入力してください");
        } else {
            // Shown on the main thread before the task starts, so it is already up when
            // onPostExecute dismisses it.
            dlg.show();
            // The single null Void only fills the varargs call; doInBackground never reads params.
            new UserLoginTask(this).execute(new Void[]{null});
        }
    }

    /**
     * エラーダイアログ
     */
    void showError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With setCancelable(false), the empty OK listener is the only way to close the alert.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * ログインタスク
     */
    public static class UserLoginTask extends AsyncTask<Void, Void, String> {
        // アクティビティ情報
        final LoginActivity loginActivity;

        /**
         * The nested class is static and holds this explicit reference, and it reaches mMail,
         * mPassword, dlg and showError through it.
         */
        public UserLoginTask(LoginActivity mActivity) {
            this.loginActivity = mActivity;
        }

        /**
         * ログイン(エラー時はメッセージを返す)
         */
        @Override
        protected String doInBackground(Void... params) {
            ValueHolder holder = new ValueHolder();
            // A false return means no usable answer: a connection error, a non-200 status or
            // unparsable JSON. The fixed network message then goes to the dialog.
            if (new ApiClient(loginActivity).login(loginActivity.mMail, loginActivity.mPassword, holder) == false) {
                return "通信に失敗しました。\nネットワーク状態が良い場所で起動してください";
            }
            JSONObject json = (JSONObject) holder.getValue();
            // A refusal such as a wrong password arrives as a 200 answer with an error field, and
            // that text is shown as is.
            if (json.has("error")) {
                return json.optString("error");
            }

            // 認証コード確認画面に渡す値
            AppState.loginUniqueId = json.optString("unique_id");
            // optString and optInt never throw, so a missing field becomes an empty string, or 0
            // for grade.
            AppState.loginUserId = json.optString("user_id");
            AppState.loginPassword = json.optString("password");
            AppState.loginGrade = json.optInt("grade");
            // The address is saved only after the server accepted the login, so onCreate later
            // prefills an address that was accepted.
            AppState.settings.setMailAddress(loginActivity.mMail);
            AppState.settings.savePreferences();
            // Null tells onPostExecute that the login succeeded; any non-null value is an error
            // message.
            return null;
        }

        @Override
        protected void onPostExecute(final String error) {
            // Runs on the main thread after doInBackground and always dismisses the progress
            // dialog first.
            loginActivity.dlg.dismiss();
            if (error != null) {
                loginActivity.showError("エラー", error);
            } else {
                loginActivity.startActivity(new Intent(loginActivity, AuthCodeActivity.class));
                // Finishing removes this screen from the back stack, so leaving the code screen
                // does not return here.
                loginActivity.finish();
            }
        }
    }
}
