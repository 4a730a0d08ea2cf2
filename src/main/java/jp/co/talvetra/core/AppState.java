/*
 * Holds process-wide mutable state as public static fields that other classes read and write
 * directly, and drives the splash screen. showSplash acts once until splashRequested is cleared:
 * it posts a runnable that shows the splash image, then another 2000 ms later that creates and
 * starts the initialize task, so handler and mainActivity must be set first. hideSplash changes
 * the view directly, so it must run on the UI thread.
 */
package jp.co.talvetra.core;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Map;

import org.json.JSONObject;

import jp.co.talvetra.api.SyncTask;
import jp.co.talvetra.audio.AudioPlayer;
import jp.co.talvetra.bbs.GameBridge;
import jp.co.talvetra.clock.ClockRenderer;

public final class AppState {
	public static boolean ready = false;
	public static boolean busy = false;
	public static boolean splashRequested = false;
	public static boolean finished = false;
	public static String defaultName = "新しい冒険者";
	public static String gameSessionId = "";
	public static int displayWidth = 0;
	public static int displayHeight = 0;
	public static String userAgent = "";
	public static boolean showWebViewOnLoad = false;
	public static String version = "1.0";
	public static boolean battleOpen = false;
	public static int remainingSeconds = 0;
	public static AudioPlayer audioPlayer;
	public static CountDownTimerBase countDownTimer = null;
	public static JSONObject scheduleJson = null;
	public static Map resourceFiles;
	public static ClockRenderer clock;
	public static int timeout = 600;
	public static boolean versionChecked = false;
	public static Activity mainActivity;
	public static String loginUniqueId = "";
	public static String loginUserId = "";
	public static String loginPassword = "";
	public static int loginGrade = 0;
	public static SyncTask initializeTask;
	public static WebView webView;	
	public static Handler handler;
	public static GameBridge gameBridge;
	public static AppSettings settings;
	public static CountDownTimerBase remainingTimer;
	public static int versionCode;
	public static String serverSyncToken;
	private static int pendingCount;
    public static void hideSplash() {
    	// Resolves the id by name at runtime, so the layout must define a view with id imageView1.
    	ImageView imageView1 = (ImageView) mainActivity.findViewById(mainActivity.getResources().getIdentifier("imageView1", "id", mainActivity.getPackageName()));
    	imageView1.setVisibility(View.INVISIBLE);
    }
    
    public static void showSplash() {
        if (!splashRequested) {
        	// Set before posting, so a repeat call while both posts are pending does nothing.
        	splashRequested = true;
        	handler.post(new ShowSplashRunnable());

        	// 初期化タスクを開始
        	handler.postDelayed(new StartInitTaskRunnable(), 2000);
        }
    }
}
