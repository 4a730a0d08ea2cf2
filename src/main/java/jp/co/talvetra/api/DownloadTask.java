/*
 * Downloads the resource files on an AsyncTask worker, then builds and initializes the
 * SoundManager, while a progress dialog is updated on the UI thread. onPreExecute creates the
 * DialogHelper that the later callbacks share and shows the download dialog. doInBackground stores
 * the downloaded entries and the new SoundManager in AppState, then waits until initialization
 * reports its last file. Both progress listeners call publishProgressMessage, which AsyncTask
 * routes to onProgressUpdate. onPostExecute closes the dialog and either runs the completion
 * listener or shows the error message from the returned PurchaseResult.
 */
package jp.co.talvetra.api;

import android.app.Activity;
import android.os.AsyncTask;

import jp.co.talvetra.audio.SoundManager;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DialogHelper;
import jp.co.talvetra.core.ResourceDownloader;
import jp.co.talvetra.data.ValueHolder;

/**
 * サーバーから端末へデータをダウンロードする
 */
public final class DownloadTask extends AsyncTask {
		
	/** ダウンロードとSoundManagerの初期化を行うアクティビティ */
	private Activity activity = null;
	/** ダウンロードとSoundManagerの初期化が完了後に発火されるイベント */
	private VoidCallback listener = null;
	
	/** ダウンロードとSoundManagerのダイアログ */
	private DialogHelper dialog = null;
	
	/**
	 * 非公開コンストラクタ
	 * @param activity ダウンロードとSoundManagerの初期化を行うアクティビティ
	 */
	private DownloadTask(Activity activity) {
		this.activity = activity;
		this.listener = null;
	}
	
	/**
	 * コンストラクタ
	 * @param activity ダウンロードとSoundManagerの初期化を行うアクティビティ
	 * @param listener ダウンロードとSoundManagerの初期化が完了後に発火されるイベント
	 */
	public DownloadTask(Activity activity, VoidCallback listener) {
		// The listener may be null; onPostExecute then finishes a successful run without any
		// callback.
		this.activity = activity;
		this.listener = listener;
	}
	
	/**
	 * リスナーから進行状況を通知する
	 * @param progress 進行状況
	 */
	final void publishProgressMessage(ProgressMessage[] progress) {
		// publishProgress is protected in AsyncTask, so this package-level wrapper lets
		// DownloadProgressListener and InitProgressListener hand over messages that AsyncTask then
		// delivers to onProgressUpdate on the UI thread.
		publishProgress(progress);
	}
	
	/**
	 * ダウンロードとSoundManagerの初期化を行う
	 */
	private PurchaseResult performDownload() {
		
		// 処理結果
		PurchaseResult result = null;
		
		// ダウンロードを行う
		ResourceDownloader downloader = new ResourceDownloader
				(AppState.settings.getResourceUrl(), AppState.settings.getContentPath(), activity, new DownloadProgressListener(this));
		if (downloader.startDownload() == false) {
			// end false
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		}
		
		// データの取得
		AppState.resourceFiles = downloader.getEntries();
		
		// ヘルパーの生成
		AppState.audioPlayer = new SoundManager(AppState.resourceFiles,
				AppState.settings.getContentPath(), AppState.mainActivity);
		
		ValueHolder current = new ValueHolder();
		ValueHolder total = new ValueHolder();
		
		// 初期化+読み込みメッセージの受け取り
		AppState.audioPlayer.init(new InitProgressListener(this, current, total));
		
		// 初期化待機
		while (true) {
			Object currentValue = current.getValue();
			if (currentValue == null ? total.getValue() == null : currentValue.equals(total.getValue()))
				break;
		}
		
		// 終了
		if(AppState.audioPlayer.getInitResult() == false){
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		} else {
			result = new PurchaseResult("");
		}
		
		return result;
	}
	
	/**
	 * ダウンロードとSoundManagerの初期化を元にUI上での表示を決める
	 * @param result　ダウンロードとSoundManagerの初期化の結果
	 */
	private void handleResult(PurchaseResult result) {
		
		// ダイアログを閉じる
		if (activity.isFinishing() == false) {
			dialog.getDownloadDialog().dismiss();
		}
	
		// 成功した場合
		if (result.getSuccess() == true) {
			// ダウンロードとSoundManagerの初期化が完了後に発火するイベントを起動
			if (listener != null) {
				listener.execute();
			}
		} else {
			dialog.getErrorDialog().setTitle("エラー");
			dialog.getErrorDialog().setMessage(result.getMessage());
			if (activity.isFinishing() == false) {
				dialog.getErrorDialog().show();
			}
		}
	}
	
	/**
	 * ダウンロードとSoundManagerの初期化中にUI上での待機中ダイアログの表示内容を変える
	 */
	private void updateProgress(ProgressMessage... progress) {
		
		// メッセージ情報の取得
		ProgressMessage message = progress[0];
		// 各メッセージの処理
		switch (message.getType()) {
		case 11:
			// ダウンロード
			dialog.getDownloadDialog().setMessage(message.getMessage());
			dialog.getDownloadDialog().setMax(message.getMax());
			dialog.getDownloadDialog().setProgress(message.getProgress());
			break;
		case 12:
			// 音源の読込
			dialog.getDownloadDialog().setMessage(message.getMessage());
			dialog.getDownloadDialog().setMax(message.getMax());
			dialog.getDownloadDialog().setProgress(message.getProgress());
			break;
		default:
			break;
		}
	}

	/**
	 * UIスレッドから別スレッドを起動してダウンロードとSoundManagerの初期化を行う
	 * @param arg0 AsyncTaskから利用されるダミー
	 */
	@Override
	protected final Object doInBackground(Object... arg0) {
		
		// 処理結果
		PurchaseResult result = null;
		
		// ダウンロードを行う
		ResourceDownloader downloader = new ResourceDownloader
				(AppState.settings.getResourceUrl(), AppState.settings.getContentPath(), activity, new DownloadProgressListener(this));
		// On download failure, the method returns before AppState.resourceFiles or AppState.audioPlayer are
		// replaced.
		if (downloader.startDownload() == false) {
			// end false
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		}
		
		// データの取得
		AppState.resourceFiles = downloader.getEntries();
		
		// ヘルパーの生成
		AppState.audioPlayer = new SoundManager(AppState.resourceFiles,
				AppState.settings.getContentPath(), AppState.mainActivity);
		
		// Both holders are shared with InitProgressListener, which writes the latest loaded-file
		// count and the total into them on each initialization callback.
		ValueHolder current = new ValueHolder();
		ValueHolder total = new ValueHolder();
		
		// 初期化+読み込みメッセージの受け取り
		AppState.audioPlayer.init(new InitProgressListener(this, current, total));
		
		// 初期化待機
		while (true) {
			// The loop ends only once the two holders hold equal values, or both hold null, and it
			// does not sleep between checks. For example, it keeps going after a callback
			// reporting 3 of 10 files and stops after one reporting 10 of 10, so the result check
			// below runs only after that point.
			Object currentValue = current.getValue();
			if (currentValue == null ? total.getValue() == null : currentValue.equals(total.getValue()))
				break;
		}
		
		// 終了
		if(AppState.audioPlayer.getInitResult() == false){
			// A failed initialization returns the same network message as a failed download, but
			// by then AppState.resourceFiles and AppState.audioPlayer already hold the new
			// objects.
			return new PurchaseResult(false, "通信に失敗しました。\nネットワーク状態が良い場所で起動してください。");
		} else {
			// A success carries an empty data string; onPostExecute reads only the success flag
			// from this task's result.
			result = new PurchaseResult("");
		}
		
		return result;
	}

	/**
	 * ダウンロードとSoundManagerの初期化を元にUI上での表示を決める
	 * @param result doInBackground()の結果
	 */
	@Override
	protected final void onPostExecute(Object result) {
		// The cast holds because every return path in doInBackground yields a PurchaseResult.
		PurchaseResult r = (PurchaseResult)result;

		// ダイアログを閉じる
		if (activity.isFinishing() == false) {
			// Dismissing is skipped while the activity is finishing, but the listener or the error
			// path below still runs.
			dialog.getDownloadDialog().dismiss();
		}
	
		// 成功した場合
		if (r.getSuccess() == true) {
			// ダウンロードとSoundManagerの初期化が完了後に発火するイベントを起動
			if (listener != null) {
				listener.execute();
			}
		} else {
			// Title and message are set even for a finishing activity; only show() is guarded.
			dialog.getErrorDialog().setTitle("エラー");
			dialog.getErrorDialog().setMessage(r.getMessage());
			if (activity.isFinishing() == false) {
				dialog.getErrorDialog().show();
			}
		}
	}

	/**
	 * 別スレッドのダウンロードとSoundManagerの初期化の前にUI上のダイアログを表示する
	 */
	@Override
	protected final void onPreExecute() {
		
		// ダイアログを生成する
		dialog = new DialogHelper(activity);
		
		// ダイアログを表示する
		dialog.getDownloadDialog().setMessage("ダウンロードしています...");
		// AsyncTask runs onPreExecute on the UI thread before doInBackground, so dialog is already
		// set when onProgressUpdate and onPostExecute use it.
		if (activity.isFinishing() == false) {
			dialog.getDownloadDialog().show();			
		}
	}

	/**
	 * 別スレッドのダウンロードとSoundManagerの初期化でUIを更新する
	 * @param progress ダウンロードとSoundManagerの初期化の内容
	 */
	@Override
	protected final void onProgressUpdate(Object... progress) {
		
		// メッセージ情報の取得
		ProgressMessage message = ((ProgressMessage[])progress)[0];
		// 各メッセージの処理
		switch (message.getType()) {
		// The cast works because publishProgressMessage passes its ProgressMessage[] straight
		// through as the varargs array. Only the first element is read, and both listeners send
		// one-element arrays. Type 11 comes from DownloadProgressListener, with values in
		// kilobytes.
		case 11:
			// ダウンロード
			dialog.getDownloadDialog().setMessage(message.getMessage());
			dialog.getDownloadDialog().setMax(message.getMax());
			dialog.getDownloadDialog().setProgress(message.getProgress());
			break;
		// Type 12 comes from InitProgressListener, with values as file counts; it updates the same
		// dialog fields as type 11, and any other type is ignored.
		case 12:
			// 音源の読込
			dialog.getDownloadDialog().setMessage(message.getMessage());
			dialog.getDownloadDialog().setMax(message.getMax());
			dialog.getDownloadDialog().setProgress(message.getProgress());
			break;
		default:
			break;
		}
	}
}
