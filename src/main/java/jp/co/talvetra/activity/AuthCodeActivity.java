/*
 * Second-step login screen: the user types a code sent by mail, and two background tasks either
 * resend that code or check it against the server through ApiClient. onCreate copies the pending
 * unique ID, user ID, password and grade from AppState into fields, then blanks the stored
 * settings. The credentials are written back only by the verify task, after the server accepts the
 * code. Each button first shows the shared progress dialog dlg, and the task's onPostExecute
 * dismisses it. Each task builds its AlertDialog on the UI thread, fills in its title and message
 * in the background, and shows it when done.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.data.ValueHolder;

/**
 * 認証コード確認アクティビティ
 */
public class AuthCodeActivity extends Activity {
    // 認証コードエンタリフィールド
    private EditText authCodeEntry;

    // メールアドレス
    private TextView mailView;

    // インフォメーションダイアログ
    Dialog dlg;

    // アクティビティ
    Activity activity = this;

    // タスク
    AsyncTask mAuthTask = null;

    // 認証チェック用ユニークID、ユーザID、パスワード、認証コード
    String mUniqueId, mUserId, mPassword, authText;

    // 認証チェック用ユーザ権限
    int mGrade;

    /**
     * 再送信トリガ
     */
    public void attemptResendAuthCode() {
        // 再送信
        mAuthTask = new UserResendAuthCodeTask(this);
        // The single null element is ignored; doInBackground reads nothing from params and takes
        // the unique ID from this activity's fields.
        mAuthTask.execute(new Void[]{null});
    }

    /**
     * 認証コードチェック
     */
    public void attemptVerifyAuthCode() {
        // 入力エンティティ
        authText = authCodeEntry.getText().toString();

        // 未入力チェック
        if(TextUtils.isEmpty(authText) == true) {
            // エラーダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("エラー");
            builder.setMessage("認証コードを入力してください");
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();

            // The Next button showed dlg before calling this method, and no task runs on this
            // path, so the empty-input branch must dismiss it here or it would stay up.
            dlg.dismiss();
        } else {
            // 認証
            mAuthTask = new UserVerifyAuthCodeTask(this);
            // authText is stored in a field above because the verify task reads it from this
            // activity in the background rather than receiving it as a parameter.
            mAuthTask.execute(new Void[]{null});
        }
    }

    /**
     * 画面生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // スーパークラスコール
        super.onCreate(savedInstanceState);

        // 再生成時は終了
        if (savedInstanceState != null && savedInstanceState.containsKey("ACTIVITY_CREATED"))
            finish();

        // レイアウト選択
        setContentView(getResources().getIdentifier("activity_auth_code", "layout", getPackageName()));

        // 認証コードエンティティ
        authCodeEntry = (EditText) findViewById(getResources().getIdentifier("authcodeentry", "id", getPackageName()));
        // メールアドレス
        mailView =  (TextView) findViewById(getResources().getIdentifier("mail", "id", getPackageName()));
        // メールアドレス取得
        mailView.setText(AppState.settings.getMailAddress());

        // 次へボタン
        View mAuthNextButton = findViewById(getResources().getIdentifier("authnextbutton", "id", getPackageName()));
        // Showing dlg before any work covers both branches of attemptVerifyAuthCode; because the
        // dialog is not cancelable, it also blocks further taps while a task runs.
        mAuthNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // プログレス表示
                dlg.show();

                // 認証
                attemptVerifyAuthCode();
            }
        });

        // 再送信ボタン
        View resendAuthCodeButton = findViewById(getResources().getIdentifier("resendauthcode", "id", getPackageName()));
        resendAuthCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // プログレス表示
                dlg.show();

                // 再送信
                attemptResendAuthCode();
            }
        });

        // キャンセルボタン
        View cancelButton = findViewById(getResources().getIdentifier("authcanclebutton", "id", getPackageName()));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to LoginActivity without restoring settings, so the values cleared in
                // onCreate stay blank and login has to be repeated.
                Intent intent = new Intent(AuthCodeActivity.this, LoginActivity.class);
                startActivity(intent);
                activity.finish();
            }
        });

        // プログレスダイアログ
        dlg = new Dialog(this);
        // A title-less, non-cancelable dialog inflated from custom_progress; it stays up until a
        // task's onPostExecute or the empty-input check dismisses it.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(getResources().getIdentifier("custom_progress", "layout", getPackageName()));
        dlg.setCancelable(false);

        // 設定値
        mUniqueId = AppState.loginUniqueId;
        // These are read before the clear below, so while this screen is open the fields hold the
        // only copy of the pending login.
        mUserId = AppState.loginUserId;
        mPassword = AppState.loginPassword;
        mGrade = AppState.loginGrade;

        // 設定値クリア
        AppState.settings.setUniqueId("");
        // Clearing and saving at once means that if the user leaves this screen before
        // verification, the saved ID, name and password are empty strings.
        AppState.settings.setUserName("");
        AppState.settings.setPassword("");
        AppState.settings.savePreferences();
    }

    /**
     * バックボタン処理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックキーはブロック
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        } else {
            // Only non-back keys reach the default handling; the back key falls through to return
            // false without calling super, so it never closes this screen.
            return super.onKeyDown(keyCode, event);
        }

        // 戻らない
        return false;
    }

    /**
     * インスタンス取得
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * インスタンス保存
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Marker checked in onCreate: an instance restored from this saved state finds
        // ACTIVITY_CREATED and finishes.
        bundle.putInt("ACTIVITY_CREATED", 1);
    }

    /**
     * 再送信タスク
     */
    public static class UserResendAuthCodeTask extends AsyncTask<Void, Void, Boolean> {
        // アクティビティ情報
        final AuthCodeActivity authActivity;

        // エラーダイアログ
        private AlertDialog.Builder builder = null;

        /**
         * コンストラクタ
         */
        public UserResendAuthCodeTask(AuthCodeActivity mActivity) {
            // Keeps the activity so the background step can read mUniqueId and the finishing step
            // can clear mAuthTask and dismiss dlg.
            this.authActivity = mActivity;
        }

        /**
         * 処理前
         */
        @Override
        protected void onPreExecute() {
            // エラーダイアログ
            builder = new AlertDialog.Builder(authActivity.activity);
            builder.setCancelable(false);
            // The 確認 button only closes the dialog; the builder is created here on the UI thread
            // and its text is filled in by doInBackground.
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        /**
         * 再送信
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiClient api = new ApiClient(authActivity);

            // checkConnection fills tokenHolder, and its value, cast to String, becomes the first
            // argument of the resend call.
            ValueHolder tokenHolder = new ValueHolder();

            // 通信チェック
            if(api.checkConnection(tokenHolder) == false) {
                // エラーダイアログ
                builder.setTitle("通信エラー");
                builder.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください");

                // 終了
                return false;
            }

            // 認証コード再送信
            ValueHolder resultHolder = new ValueHolder();
            // A false return means the request itself failed; the server's answer is read from
            // resultHolder only when this call succeeds.
            if (api.resendAuthCode((String) tokenHolder.getValue(), authActivity.mUniqueId, resultHolder) == false) {
                // エラーダイアログ
                builder.setTitle("通信エラー");
                builder.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください");

                // 終了
                return false;
            }

            // 結果判定
            boolean success = Boolean.parseBoolean((String) resultHolder.getValue());
            // Boolean.parseBoolean yields true only for the text true in any letter case, e.g.
            // "TRUE" gives true while "1", "ok" or null give false; all of these show the network
            // error message.
            if (success == false) {
                // エラーダイアログ
                builder.setTitle("通信エラー");
                builder.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください");

                // 終了
                return false;
            }

            // 完了ダイアログ
            builder.setTitle("再送信しました");
            builder.setMessage("認証コードを登録されたメールアドレスに送信しました");

            // success is true here, so the dialog shown afterwards carries the sent-to-mail
            // message.
            return success;
        }

        /**
         * 再送信終了
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // タスクフラグクリア
            authActivity.mAuthTask = null;

            // 結果ダイアログ
            builder.show();

            // The dialog is shown whatever the outcome, carrying either the error text or the
            // confirmation set in doInBackground; success itself is not inspected.
            authActivity.dlg.dismiss();
        }
    }

    /**
     * 認証タスク
     */
    public static class UserVerifyAuthCodeTask extends AsyncTask<Void, Void, Boolean> {
        // アクティビティ情報
        final AuthCodeActivity authActivity;

        // エラーダイアログ
        private AlertDialog.Builder builder = null;

        /**
         * コンストラクタ
         */
        public UserVerifyAuthCodeTask(AuthCodeActivity mActivity) {
            this.authActivity = mActivity;
        }

        /**
         * 処理前
         */
        @Override
        protected void onPreExecute() {
            // エラーダイアログ
            builder = new AlertDialog.Builder(authActivity.activity);
            builder.setCancelable(false);
            builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        /**
         * 認証
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            ApiClient api = new ApiClient(authActivity);

            ValueHolder tokenHolder = new ValueHolder();

            // 通信チェック
            if(api.checkConnection(tokenHolder) == false) {
                // エラーダイアログ
                builder.setTitle("通信エラー");
                builder.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください");

                // 終了
                return false;
            }

            // 認証コード確認
            ValueHolder resultHolder = new ValueHolder();
            // Sends the token, the unique ID saved in onCreate and the code read in
            // attemptVerifyAuthCode, which always sets authText before starting this task.
            if (api.verifyAuthCode((String) tokenHolder.getValue(), authActivity.mUniqueId, authActivity.authText, resultHolder) == false) {
                // エラーダイアログ
                builder.setTitle("通信エラー");
                builder.setMessage("通信に失敗しました。\nネットワーク状態が良い場所で起動してください");

                // 終了
                return false;
            }

            // 認証コード
            boolean success = Boolean.parseBoolean((String) resultHolder.getValue());
            if (success == false) {
                // エラーダイアログ
                builder.setTitle("エラー");
                // Unlike a failed request, a false answer here means the server rejected the code,
                // so the message refers to the code rather than the network.
                builder.setMessage("認証コードが違います");

                // 終了
                return false;
            }

            // ユーザ情報設定
            AppState.settings.setUniqueId(authActivity.mUniqueId);
            // Writes back the credentials that onCreate cleared, now with the grade too; this runs
            // on the background thread before onPostExecute.
            AppState.settings.setUserName(authActivity.mUserId);
            AppState.settings.setPassword(authActivity.mPassword);
            AppState.settings.setGrade(authActivity.mGrade);

            // 設定書き込み
            AppState.settings.savePreferences();

            // リターンサクセス
            return true;
        }

        /**
         * 認証終了
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            // タスクフラグクリア
            authActivity.mAuthTask = null;

            authActivity.dlg.dismiss();

            // dlg is dismissed first in both branches; the builder is shown only on failure,
            // because on success the screen finishes instead.
            if (success) {
                // 次画面初期化
                AppState.showSplash();

                // 画面終了
                authActivity.activity.finish();
            } else {
                // エラーダイアログ
                builder.show();
            }
        }
    }
}
