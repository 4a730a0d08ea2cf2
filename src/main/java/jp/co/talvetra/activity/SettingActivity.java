/*
 * Shows the settings page in a WebView with JavaScript and alerts enabled. The page is a remote
 * URL from AppState.settings when one is set, or else the bundled asset game_setting.html. The
 * shared audio player is exposed to the page as "player", and an ActivityWindow sized to the game
 * view is exposed as "page".
 */
package jp.co.talvetra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.talvetra.bbs.ActivityWindow;
import jp.co.talvetra.util.StringUtils;

import jp.co.talvetra.core.AppState;

/**
 * 
 * 設定をHTMLで表示する形式
 */
public class SettingActivity extends Activity {
	private WebView wv;

	private void initView() {
		// The view and the layout are looked up by name at runtime instead of through generated R
		// ids.
		wv = (WebView) findViewById(getResources().getIdentifier("webView1",
				"id", getPackageName()));
		wv.setWebChromeClient(new WebChromeClient()); // HTMLのアラートを有効にする

		// JavaScript有効化
		wv.getSettings().setJavaScriptEnabled(true);

		// 設定ページのURLが無ければ同梱のHTMLを表示する
		if (StringUtils.isEmpty(AppState.settings.getSettingUrl())) {
			wv.setVerticalScrollbarOverlay(true);
			wv.loadUrl("file:///android_asset/" + "game_setting.html");
		} else {
			wv.loadUrl(AppState.settings.getSettingUrl());
		}
		// Scripts can call the app's audio player directly, so changes made on the page take
		// effect at once.
		wv.addJavascriptInterface(AppState.audioPlayer, "player");
		ActivityWindow page = new ActivityWindow(this,
				AppState.gameBridge.getViewWidth(), AppState.gameBridge
						.getViewHeight());
		wv.addJavascriptInterface(page, "page");
		// Colour 0 is fully transparent, so the activity behind shows through the page.
		wv.setBackgroundColor(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation finish() is requested, but onCreate still goes on to inflate the layout
		// and run initView.
		if(savedInstanceState != null && savedInstanceState.containsKey("ACTIVITY_CREATED") == true)
			finish();
		setContentView(getResources().getIdentifier("activity_setting",
				"layout", getPackageName()));

		// 設定画面のWebViewを作成
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ACTIVITY_CREATED", 1);
    }

}
