/*
 * Runs the startup sync on an AsyncTask worker while a wait dialog shows the current step.
 * doInBackground makes four ApiClient calls in a fixed order: user ID, tokens chosen by member
 * grade, server sync chosen by grade, then account info. It publishes a message before each call
 * and returns a failure PurchaseResult with the network error text at the first call that fails.
 * The tokens are saved to settings between the third and fourth calls. onPostExecute closes the
 * dialog, then either runs the listener and keeps the server sync value or shows the error dialog.
 */
package jp.co.talvetra.api;

import android.app.Activity;
import android.os.AsyncTask;

import jp.co.talvetra.core.ApiClient;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DialogHelper;
import jp.co.talvetra.data.Pair;
import jp.co.talvetra.data.ValueHolder;

/**
 * 下準備として同期を行う
 */
public final class SyncTask extends AsyncTask {

	/** 同期に利用するアクティビティ */
	private Activity activity = null;
	/** 同期完了後に発火されるイベント */
	private VoidCallback listener = null;
	
	/** 待機中ダイアログ */
	private DialogHelper dialog = null;
	
	/**
	 * 非公開コンストラクタ
	 * @param activity 同期に利用するアクティビティ
	 */
	private SyncTask(Activity activity) {
		this.activity = activity;
		this.listener = null;
	}
	
	/**
	 * コンストラクタ
	 * @param activity 同期に利用するアクティビティ
	 * @param listener 同期完了後に発火されるイベント
	 */
	public SyncTask(Activity activity, VoidCallback listener) {
		// The listener may be null; on success the server sync value is still stored in AppState.
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * 同期処理を行う
	 */
	private PurchaseResult performSync() {
		
		// 処理結果
		PurchaseResult result = null;
		
		// 会員情報
		int userGrade = AppState.settings.getGrade();
		
		// API通信用のクライアント
		ApiClient client = new ApiClient(activity);
		
		// ユーザーIDの取得
		publishProgress(new ProgressMessage[]{new ProgressMessage(1, "通信中(1/4)...")});
		ValueHolder userIdHolder = new ValueHolder();
		if (client.fetchUserId(userIdHolder) == false) {
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		}
		
		// AccessToken, ZacTokenの取得
		String accessToken = AppState.settings.getAccessToken();
		String zacToken = AppState.settings.getZacToken();
		
		// 会員種別毎の処理
		publishProgress(new ProgressMessage[]{new ProgressMessage(3, "通信中(2/4)...")});
		if (userGrade == 0) {
			// パスワードの取得
			String userPassword = AppState.settings.getPassword();
			
			// AccessToken, ZacTokenの取得
			ValueHolder tokenHolder = new ValueHolder();
			if (client.fetchTokens((String)userIdHolder.getValue(), userPassword, zacToken, tokenHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
			accessToken = (String)((Pair)tokenHolder.getValue()).getFirst();
			zacToken = (String)((Pair)tokenHolder.getValue()).getSecond();
		} else if (userGrade == 1) {
			// パスワードの取得
			String userPassword = AppState.settings.getPassword();
			
			// AccessTokenの取得
			ValueHolder tokenHolder = new ValueHolder();
			if (client.fetchAccessToken((String)userIdHolder.getValue(), userPassword, zacToken, "0", tokenHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
			accessToken = (String)((Pair)tokenHolder.getValue()).getFirst();
		} 
		
		// ServerSyncの取得
		publishProgress(new ProgressMessage[]{new ProgressMessage(4, "通信中(3/4)...")});
		ValueHolder serverHolder = new ValueHolder();
		if (userGrade == 0) {
			if (client.fetchServerSync((String)userIdHolder.getValue(), accessToken, zacToken, serverHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
		} else if (userGrade == 1) {
			if (client.fetchServerSyncGrade1((String)userIdHolder.getValue(), accessToken, zacToken, serverHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
		}
		
		// 取得したAccessTokenとZacTokenを保存する
		AppState.settings.setAccessToken(accessToken);
		AppState.settings.setZacToken(zacToken);
		AppState.settings.savePreferences();
		
		// 4段目の通信
		publishProgress(new ProgressMessage[]{new ProgressMessage(4, "通信中(4/4)...")});
		ValueHolder accHolder = new ValueHolder();
		if (client.fetchAccountInfo((String)userIdHolder.getValue(), accHolder) == false) {
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		}
		
		// 取得した情報を保存する
		AppState.settings.setAccountInfo((String)accHolder.getValue());
		
		result = new PurchaseResult((String)serverHolder.getValue());
		
		return result;
	}
	
	/**
	 * 同期処理を元にUI上での表示を決める
	 * @param result　同期処理で取得した結果
	 */
	private void handleResult(PurchaseResult result) {
		
		// 待機中ダイアログを閉じる
		if (activity.isFinishing() == false) {
			try {
				dialog.getWaitDialog().dismiss();				
			} catch (Exception ex) {
				// ダイアログ操作の失敗は無視する
			}
		}
		
		// 成功した場合
		if (result.getSuccess() == true) {

			// 同期完了後に発火されるイベントを起動する
			if (listener != null) {
				listener.execute();
			}
			
			// サーバーから取得した値を保持する
			AppState.serverSyncToken = result.getData();

		} else {
			dialog.getErrorDialog().setTitle("エラー");
			dialog.getErrorDialog().setMessage(result.getMessage());
			if (activity.isFinishing() == false) {
				try {
					dialog.getErrorDialog().show();				
				} catch (Exception ex) {
					// ダイアログ操作の失敗は無視する
				}
			}
		}
	}
	
	/**
	 * 同期中に待機中ダイアログの表示内容を変える
	 * @param progress 同期処理の進行状況
	 */
	private void updateProgress(ProgressMessage... progress) {
		
		// メッセージ情報の取得
		ProgressMessage message = progress[0];
		// 各メッセージの処理
		switch (message.getType()) {
		case 1:
			// 通信中(1/4)
			dialog.getWaitDialog().setMessage(message.getMessage());
			break;
		case 3:
			// 通信中(2/4)
			dialog.getWaitDialog().setMessage(message.getMessage());
			break;
		case 4:
			// 通信中(3/4), (4/4)
			dialog.getWaitDialog().setMessage(message.getMessage());
			break;
		default:
			break;
		}
	}

	/**
	 * UIスレッドから別スレッドを起動して同期処理を行う
	 * @param arg0 AsyncTaskから利用されるダミー
	 */
	@Override
	protected final Object doInBackground(Object... arg0) {

		// 処理結果
		PurchaseResult result = null;
		
		// 会員情報
		int userGrade = AppState.settings.getGrade();
		
		// API通信用のクライアント
		ApiClient client = new ApiClient(activity);
		
		// ユーザーIDの取得
		publishProgress(new ProgressMessage[]{new ProgressMessage(1, "通信中(1/4)...")});
		// fetchUserId fills this holder, and its value, cast to String, is passed as the user ID
		// to every later call.
		ValueHolder userIdHolder = new ValueHolder();
		if (client.fetchUserId(userIdHolder) == false) {
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		}
		
		// AccessToken, ZacTokenの取得
		String accessToken = AppState.settings.getAccessToken();
		// The stored tokens are only starting values. Grade 0 replaces both, grade 1 replaces only
		// the access token, and any other grade sends no token or sync request, though the step 2
		// and 3 messages are still published.
		String zacToken = AppState.settings.getZacToken();
		
		// 会員種別毎の処理
		publishProgress(new ProgressMessage[]{new ProgressMessage(3, "通信中(2/4)...")});
		// For grade 0, the holder's value is a Pair whose first item is the new access token and
		// whose second is the new zac token.
		if (userGrade == 0) {
			// パスワードの取得
			String userPassword = AppState.settings.getPassword();
			
			// AccessToken, ZacTokenの取得
			ValueHolder tokenHolder = new ValueHolder();
			if (client.fetchTokens((String)userIdHolder.getValue(), userPassword, zacToken, tokenHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
			accessToken = (String)((Pair)tokenHolder.getValue()).getFirst();
			zacToken = (String)((Pair)tokenHolder.getValue()).getSecond();
		} else if (userGrade == 1) {
			// パスワードの取得
			String userPassword = AppState.settings.getPassword();
			
			// AccessTokenの取得
			ValueHolder tokenHolder = new ValueHolder();
			// For grade 1, only the first item of the returned Pair is used, so the stored zac
			// token is kept and later saved unchanged.
			if (client.fetchAccessToken((String)userIdHolder.getValue(), userPassword, zacToken, "0", tokenHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
			accessToken = (String)((Pair)tokenHolder.getValue()).getFirst();
		} 
		
		// ServerSyncの取得
		publishProgress(new ProgressMessage[]{new ProgressMessage(4, "通信中(3/4)...")});
		// For a grade other than 0 or 1, nothing fills serverHolder, and whatever it holds becomes
		// the result data.
		ValueHolder serverHolder = new ValueHolder();
		if (userGrade == 0) {
			if (client.fetchServerSync((String)userIdHolder.getValue(), accessToken, zacToken, serverHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
		} else if (userGrade == 1) {
			if (client.fetchServerSyncGrade1((String)userIdHolder.getValue(), accessToken, zacToken, serverHolder) == false) {
				return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
			}
		}
		
		// 取得したAccessTokenとZacTokenを保存する
		AppState.settings.setAccessToken(accessToken);
		// The tokens are saved before the fourth call, so a failure in fetchAccountInfo still
		// leaves the new tokens stored in settings.
		AppState.settings.setZacToken(zacToken);
		AppState.settings.savePreferences();
		
		// 4段目の通信
		publishProgress(new ProgressMessage[]{new ProgressMessage(4, "通信中(4/4)...")});
		ValueHolder accHolder = new ValueHolder();
		// The fourth step reuses progress type 4, so onProgressUpdate treats it the same as the
		// third.
		if (client.fetchAccountInfo((String)userIdHolder.getValue(), accHolder) == false) {
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		}
		
		// 取得した情報を保存する
		AppState.settings.setAccountInfo((String)accHolder.getValue());
		
		// The server-sync value becomes the result data, which onPostExecute places into
		// AppState.serverSyncToken.
		result = new PurchaseResult((String)serverHolder.getValue());
		
		return result;
	}

	/**
	 * 別スレッドで同期処理をした内容を元に、UIスレッドでUIの更新を行う
	 * @param result doInBackground()の結果
	 */
	@Override
	protected final void onPostExecute(Object result) {
		// The cast holds because every return path in doInBackground yields a PurchaseResult.
		PurchaseResult r = (PurchaseResult)result;
	
		// 待機中ダイアログを閉じる
		if (activity.isFinishing() == false) {
			// Any exception from dismiss is swallowed, so a failed dialog operation cannot stop
			// the listener or the error handling below.
			try {
				dialog.getWaitDialog().dismiss();				
			} catch (Exception ex) {
				// ダイアログ操作の失敗は無視する
			}
		}
		
		// 成功した場合
		if (r.getSuccess() == true) {

			// 同期完了後に発火されるイベントを起動する
			if (listener != null) {
				// The listener runs before AppState.serverSyncToken is assigned, so code it starts
				// still sees the previous value.
				listener.execute();
			}
			
			// サーバーから取得した値を保持する
			AppState.serverSyncToken = r.getData();

		} else {
			// Title and message are set even for a finishing activity; only showing the dialog is
			// guarded and exception-tolerant.
			dialog.getErrorDialog().setTitle("エラー");
			dialog.getErrorDialog().setMessage(r.getMessage());
			if (activity.isFinishing() == false) {
				try {
					dialog.getErrorDialog().show();				
				} catch (Exception ex) {
					// ダイアログ操作の失敗は無視する
				}
			}
		}
	}

	/**
	 * 別スレッドの同期処理の前にUIの準備をする
	 */
	@Override
	protected final void onPreExecute() {
		
		// ダイアログを生成する
		dialog = new DialogHelper(activity);
		
		// 待機中ダイアログを表示する
		if (activity.isFinishing() == false) {
			// dialog is assigned before the wait dialog is shown, and AsyncTask runs this before
			// doInBackground, so onProgressUpdate and onPostExecute find it set. The dialog's
			// first message is replaced by the type-1 step message.
			dialog.getWaitDialog().show();	
		}
	}

	/**
	 * 別スレッドの同期処理でUIを更新する
	 * @param progress 同期処理の内容
	 */
	@Override
	protected final void onProgressUpdate(Object... progress) {
		
		// メッセージ情報の取得
		ProgressMessage message = ((ProgressMessage[])progress)[0];
		// 各メッセージの処理
		switch (message.getType()) {
		// The cast works because every publishProgress call here passes a one-element
		// ProgressMessage[] as the varargs array. Types 1, 3 and 4 only change the wait dialog
		// text; no type 2 is published, and other types are ignored.
		case 1:
			// 通信中(1/4)
			dialog.getWaitDialog().setMessage(message.getMessage());
			break;
		case 3:
			// 通信中(2/4)
			dialog.getWaitDialog().setMessage(message.getMessage());
			break;
		case 4:
			// 通信中(3/4), (4/4)
			dialog.getWaitDialog().setMessage(message.getMessage());
			break;
		default:
			break;
		}
	}
}
