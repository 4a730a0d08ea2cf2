/*
 * Static entry points called from Unity that store settings through MetaDataProxy and then hand
 * off to GrandConnector, GrandDevice, TrackVirgin and Rest. Every tracking call writes
 * MetaData.AccessCode before delegating. init stores the device ID type and hash flag, which
 * GrandDevice reads later. track opens a browser, either forced or through openBrowser, sends the
 * Rest track request on a background thread, and uses backStartPage to wait until the system app
 * chooser has closed before relaunching the app's own start activity.
 */
package jp.telvadex.tracking.android.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.telvadex.tracking.android.Application;
import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.Rest;
import jp.telvadex.tracking.android.TrackVirgin;
import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * 
 * UnityからAndroidのクラスを呼び出すときに使用するコネクタークラスです。
 * 
 */
public final class UnityConnector {

	/**
	 * Private Constructor
	 */
	private UnityConnector() {
	}

	/**
	 * コース追加をトラックします。
	 * @param activity アクティビティ
	 * @param courseId コースID
	 * @param courseName コース名
	 */
	public static void addCourse(Activity activity, String accessCode, String courseId, String courseName) {
		// The access code is written before the call below, which takes no access code argument of
		// its own.
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.addCourse(activity, courseId, courseName);
	}

	/**
	 * アプリ選択画面が閉じるのを待ってから、起動アクティビティを表示します。
	 * 
	 * @param activity アクティビティ
	 */
	static void backStartPage(Activity activity) {
		// Checks the top activity of the foreground task and keeps looping, one sleep of 700 ms
		// per pass, while it is the system ResolverActivity (the app chooser). The loop always
		// runs at least once, so the relaunch waits at least one sleep, and the calling thread is
		// blocked the whole time.
		boolean isNext = true;
		while (isNext) {
			isNext = false;
			ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
			// get(0) needs at least one entry in the list returned by getRunningTasks.
			String name = taskInfo.get(0).topActivity.getClassName();
			if ("com.android.internal.app.ResolverActivity".equals(name)) {
				isNext = true;
			}
			sleep();
		}

		// 起動するアクティビティ名
		String activityName;
		// A missing or empty MetaData.Activity value falls back to Unity's default player activity
		// class.
		if (MetaDataProxy.getString(activity, MetaData.Activity) != null
				&& MetaDataProxy.getString(activity, MetaData.Activity).length() > 0) {
			activityName = MetaDataProxy.getString(activity, MetaData.Activity);
		} else {
			activityName = "com.unity3d.player.UnityPlayerNativeActivity";
		}

		// アプリケーション起動
		Intent intent = new Intent();
		intent.setClassName(activity.getApplicationContext().getPackageName(), activityName);
		// NEW_TASK is required because the intent is started from the application context rather
		// than from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.getApplicationContext().startActivity(intent);
	}

	/**
	 * コース選択をトラックします。
	 * @param activity アクティビティ
	 * @param courseId コースID
	 * @param courseName コース名
	 */
	public static void changeCourse(Activity activity, String accessCode, String courseId, String courseName) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.changeCourse(activity, courseId, courseName);
	}

	/**
	 * イベント発生をトラックします。
	 * @param activity アクティビティ
	 * @param eventName イベント名
	 */
	public static void event(Activity activity, String accessCode, String eventName) {
		// Delegates with a null event value.
		event(activity, accessCode, eventName, null);
	}

	/**
	 * イベント発生をトラックします。
	 * @param activity アクティビティ
	 * @param eventName イベント名
	 * @param eventValue イベント値
	 */
	public static void event(Activity activity, String accessCode, String eventName, String eventValue) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.event(activity, eventName, eventValue);
	}

	/**
	 * ブラウザ用のURLを取得します。
	 * @param activity アクティビティ
	 * @param accessCode アクセスコード
	 * @return URL
	 */
	public static String getBrowserUrl(Activity activity, String accessCode) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		// The access code reaches this call only through the value stored just above, and null is
		// passed as the second argument.
		return GrandConnector.getBrowserUrl(activity, null);
	}

	/**
	 * デバイスIdを取得します。
	 * 
	 * @param activity
	 *            アクティビティ
	 * @return デバイスID
	 */
	public static String getDeviceId(Activity activity) {
		return GrandDevice.getId(activity);
	}

	/**
	 * Unityから利用する際の初期化を行います。
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param deviceId
	 *            デバイスID
	 * @param hash
	 *            ハッシュ処理の有無(trueでハッシュを行う)。
	 */
	public static void init(Activity activity, String deviceId, String hash) {
		MetaDataProxy.putString(activity, MetaData.deviceId, deviceId);
		// Boolean.valueOf(String) gives true only for "true" in any letter case. null or any other
		// text stores false, for example "yes" → false, and GrandDevice.isHash then turns hashing
		// off.
		MetaDataProxy.putBoolean(activity, MetaData.hash, Boolean.valueOf(hash));
	}

	/**
	 * コース削除をトラックします。
	 * @param activity アクティビティ
	 * @param courseId コースID
	 * @param courseName コース名
	 */
	public static void removeCourse(Activity activity, String accessCode, String courseId, String courseName) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.removeCourse(activity, courseId, courseName);
	}

	/**
	 * Sleep
	 */
	static void sleep() {
		try {
			// A fixed 700 ms pause. An interrupt is printed and swallowed, so the caller resumes
			// early and the interrupt flag is left cleared.
			Thread.sleep(700);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * アクセストラッキングを発行します。
	 * 
	 * @param activity
	 *            アクティビティ
	 * @param accessCode
	 *            アクセスコード
	 * @param systemId
	 *            システムID
	 */
	public static void track(final Activity activity, String accessCode, String systemId) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		// The log flag is read here, so logging follows MetaData.Log as it stands when track is
		// called.
		Logger.setup(activity);
		try {
			// Two flows follow. In the first, the forced browser opens on the calling thread and
			// the wait and relaunch happen off-thread. In the second, openBrowser itself runs
			// off-thread.
			boolean isOpenBrowserByForce = TrackVirgin.isOpenBlowserByFoce(activity);
			if (isOpenBrowserByForce) {
				// The worker started below first waits one sleep, then blocks in backStartPage
				// until the chooser is gone, and only after that sends the track request.
				new TrackVirgin().openBrowserByForce(activity, null);
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							sleep();
							backStartPage(activity);
							Application application = Application.generate(activity);
							Rest rest = new Rest(activity);
							rest.track();
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "trackのデータ送信が失敗しました", e);
						}
					}
				}).start();
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Application application = Application.generate(activity);
							TrackVirgin virgin = new TrackVirgin();
							// Only when openBrowser reports success does a further thread wait for
							// the chooser and relaunch the start page. The track request below is
							// sent in both cases and does not wait for that relaunch.
							boolean result = virgin.openBrowser(activity, null, application);
							if (result) {
								sleep();
								new Thread(new Runnable() {
									@Override
									public void run() {
										backStartPage(activity);
									}
								}).start();
							}
							Rest rest = new Rest(activity);
							rest.track();
						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
						}
					}
				}).start();
			}
		} catch (Exception e) {
			// Catches only failures raised on the calling thread, such as the forced-open check or
			// the forced open. Exceptions inside the worker threads are logged by their own
			// handlers.
			Logger.error(Service.name.getText() + " Track", "アプリ起動に失敗しました", e);
		}
	}

}
