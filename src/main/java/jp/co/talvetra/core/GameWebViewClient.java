/*
 * Drives the game WebView and the native chrome around it. A progress dialog shows while pages
 * load. Each finished page toggles the header and footer menus and resizes the WebView to fit. The
 * game session id is taken from the URL or cookies into AppState. Once a session is known, every
 * finished page starts the schedule and status fetches, whose callbacks refresh the countdown
 * timer, menu images and status texts. Load errors hide the WebView behind a reload-or-finish
 * dialog, and shouldOverrideUrlLoading sends mail, market and some external links to other apps.
 */
package jp.co.talvetra.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.service.MarketService;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.talvetra.api.VoidCallback;
import jp.co.talvetra.push.GcmRegistrar;

public final class GameWebViewClient extends WebViewClient {
	/**
	 * Set by ReloadClickListener before a reload. onPageFinished uses it to make the WebView
	 * visible again, then clears it.
	 */
	boolean reloading = false;
	private VoidCallback readyCallback;
	Activity activity;
	/**
	 * Makes readyCallback fire only on the first onPageFinished.
	 */
	private boolean firstPageLoad = true;
	/**
	 * Set by onReceivedError, so the onPageFinished that follows a failed load does not re-show
	 * the hidden WebView.
	 */
	private boolean hasError = false;
	/**
	 * A single full-screen, non-cancelable dialog reused for every page load. onPageStarted shows
	 * it and onPageFinished dismisses it.
	 */
	private Dialog progressDialog;

	public GameWebViewClient(Activity activity, VoidCallback callback) {
		this.activity = activity;
		this.readyCallback = callback;
		this.progressDialog = new Dialog(activity,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setContentView(activity.getResources()
				.getIdentifier("custom_progress", "layout",
						activity.getPackageName()));
		this.progressDialog.setCancelable(false);
		// Showing a dialog on a finishing activity can fail, so each show and dismiss is guarded
		// the same way.
		if (!activity.isFinishing()) {
			this.progressDialog.show();
		}
	}

	/**
	 * Builds a share intent with type "message/rfc822" from parsed mailto fields. The To and CC
	 * values are each wrapped as one-element arrays because the EMAIL and CC extras take string
	 * arrays.
	 */
	private static Intent createMailIntent(String tolist, String title,
			String body, String cclist) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { tolist });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_CC, new String[] { cclist });
		intent.setType("message/rfc822");
		return intent;
	}

	@SuppressWarnings("unused")
	private void fetchSchedule() {
		if (!AppState.gameSessionId.equals("")) {
			ScheduleCallback callback = new ScheduleCallback(this);
			ScheduleFetchTask task = new ScheduleFetchTask(this, callback);
			task.execute();
		}
	}

	@SuppressWarnings("unused")
	private void fetchGameStatus() {
		if (!AppState.gameSessionId.equals("")) {
			GameStatusCallback callback = new GameStatusCallback(this);
			GameStatusFetchTask task = new GameStatusFetchTask(this, callback);
			task.execute();
		}
	}

	/**
	 * Recomputes from AppState.scheduleJson whether a battle window is open now and how many
	 * seconds remain. It then swaps the header and footer images between battle and normal assets
	 * and restarts the countdown. Any failure, such as missing JSON or an unparsable time, is
	 * printed and leaves the screen as it was.
	 */
	public final void refreshScheduleView() {
		try {
			JSONObject scheduleJson = AppState.scheduleJson;
			AssetManager assets = activity.getResources().getAssets();
			ImageView headerMenuView = (ImageView) activity
					.findViewById(activity.getResources().getIdentifier(
							"headerMenu", "id", activity.getPackageName()));
			ImageView bottomMenuView = (ImageView) activity
					.findViewById(activity.getResources().getIdentifier(
							"bottomMenu", "id", activity.getPackageName()));
			TextView remainingTimerView = (TextView) activity.findViewById(activity
					.getResources().getIdentifier("reminingTimer", "id",
							activity.getPackageName()));
			JSONArray jsonArray = scheduleJson.getJSONArray("schedule");
			// The trailing space in this pattern lets "HH:mm" times from the schedule be appended
			// straight to today's date. Each time is then parsed with ":00" seconds added; for
			// example, "18:30" becomes today's date followed by 18:30:00.
			SimpleDateFormat todayFormat = new SimpleDateFormat("MM/dd/yyyy ");
			SimpleDateFormat checkFormat = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss");
			String today = todayFormat.format(new Date());
			Date currentTime = new Date();
			AppState.battleOpen = false;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject point = jsonArray.getJSONObject(i);
				Date openDate = checkFormat.parse(today + point.getString("open_dt")
						+ ":00");
				Date closeDate = checkFormat.parse(today + point.getString("close_dt")
						+ ":00");
				// Both comparisons are strict, so at the exact open or close instant the window
				// counts as closed. If windows overlap, the last one in the array sets
				// remainingSeconds.
				if (currentTime.after(openDate) && currentTime.before(closeDate)) {
					AppState.battleOpen = true;
					AppState.remainingSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(closeDate
							.getTime() - currentTime.getTime());
				}
			}
			// When no window is open, the nearest upcoming opening is taken from each window's
			// open time today and the same time tomorrow. For example, at 23:00 with openings at
			// 12:00 and 20:00, both of today's are past and tomorrow's 12:00 wins at 46800
			// seconds.
			if (!AppState.battleOpen) {
				int nextOpenSeconds = Integer.MAX_VALUE;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject point = jsonArray.getJSONObject(i);
					Date openDate = checkFormat.parse(today + point.getString("open_dt")
							+ ":00");
					if(currentTime.before(openDate))
					{
						int openSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(
								openDate.getTime() - currentTime.getTime());
						if(openSeconds<nextOpenSeconds)
							nextOpenSeconds = openSeconds;
					}
					Calendar cal = Calendar.getInstance();
					cal.setTime(openDate);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					openDate = cal.getTime();
					if(currentTime.before(openDate))
					{
						int openSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(
								openDate.getTime() - currentTime.getTime());
						if(openSeconds<nextOpenSeconds)
							nextOpenSeconds = openSeconds;
					}
				}
				// An empty schedule array leaves this at Integer.MAX_VALUE, which later shows
				// "--:--:--" instead of starting a timer.
				AppState.remainingSeconds = nextOpenSeconds;
			}
			// Raising 0 to 1 means the countdown always runs at least one second before onFinish
			// calls this method again.
			if (AppState.remainingSeconds == 0) {
				AppState.remainingSeconds = 1;
			}
			InputStream headerImageStream;
			if (AppState.battleOpen) {
				headerImageStream = assets.open(AppState.settings.getTopMenuBattleImageFile());
			} else {
				headerImageStream = assets.open(AppState.settings.getTopMenuImageFile());
			}
			Bitmap headerImage = BitmapFactory.decodeStream(headerImageStream);
			headerImageStream.close();
			Double resizeRatio = Double.parseDouble(String.valueOf(AppState.displayWidth))
					/ Double.parseDouble(String.valueOf(headerImage.getWidth()));
			Double newHeaderHeight = Double.parseDouble(String.valueOf(headerImage
					.getHeight())) * resizeRatio;
			@SuppressWarnings("unused")
			int newHeaderWidth = AppState.displayWidth;
			headerMenuView.setImageBitmap(headerImage);
			headerMenuView.invalidate();
			InputStream bottomImageStream;
			if (AppState.battleOpen) {
				bottomImageStream = assets.open(AppState.settings.getBottomMenuBattleImageFile());
			} else {
				bottomImageStream = assets.open(AppState.settings.getBottomMenuImageFile());
			}
			Bitmap footerImage = BitmapFactory.decodeStream(bottomImageStream);
			bottomImageStream.close();
			Double footerResizeRatio = Double.parseDouble(String.valueOf(AppState.displayWidth))
					/ Double.parseDouble(String.valueOf(footerImage.getWidth()));
			Double newFooterHeight = Double.parseDouble(String.valueOf(footerImage
					.getHeight())) * footerResizeRatio;
			@SuppressWarnings("unused")
			int newFooterWidth = AppState.displayWidth;
			bottomMenuView.setImageBitmap(footerImage);
			bottomMenuView.invalidate();
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) remainingTimerView
					.getLayoutParams();
			if (AppState.battleOpen) {
				layoutParams.leftMargin = AppState.displayWidth / 2 - 75;
			} else {
				layoutParams.leftMargin = AppState.displayWidth / 2 - 75;
			}
			remainingTimerView.setLayoutParams(layoutParams);
			// The previous countdown is cancelled first, so only one timer writes to the view and
			// the clock. A finishing timer calls back into this method to start the next one.
			if (AppState.remainingTimer != null) {
				AppState.remainingTimer.cancel();
			}
			if (AppState.remainingSeconds != Integer.MAX_VALUE) {
				// The largest real value is about one day, 86400 seconds, and 86400000 ms still
				// fits in an int before widening to long.
				AppState.remainingTimer = (CountDownTimerBase) new RemainingTimer(this, AppState.remainingSeconds * 1000, 1000,
						remainingTimerView).start();
			} else {
				remainingTimerView.setText("--:--:--");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		if (firstPageLoad) {
			this.readyCallback.execute();
			firstPageLoad = false;
		}
		if (!activity.isFinishing()) {
			// Dismiss errors are ignored, because the dialog may already be gone.
			try {
				this.progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		// This path restores a WebView hidden by onReceivedError, but only after a user-requested
		// reload that finished without a new error.
		if (reloading && !hasError && AppState.webView.getVisibility() == View.INVISIBLE) {
			AppState.webView.setVisibility(View.VISIBLE);
		}
		reloading = false;
		hasError = false;
		boolean isGamePage = false;
		// A page counts as a game page if its URL contains any configured substring. Such pages
		// hide the menus and take the full display.
		for (String p : AppState.settings.getMenuHideUrls()) {
			if (url.indexOf(p) >= 0) {
				isGamePage = true;
				break;
			}
		}

		ImageView headerMenuView = (ImageView) activity.findViewById(activity
				.getResources().getIdentifier("headerMenu", "id",
						activity.getPackageName()));
		ImageView undermenu = (ImageView) activity.findViewById(activity
				.getResources().getIdentifier("bottomMenu", "id",
						activity.getPackageName()));
		ImageView line = (ImageView) activity.findViewById(activity
				.getResources().getIdentifier("imageViewDraw", "id",
						activity.getPackageName()));

		TextView remainingTimerView = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("reminingTimer", "id",
						activity.getPackageName()));
		TextView lvText = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("lvText", "id",
						activity.getPackageName()));
		TextView apText = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("apText", "id",
						activity.getPackageName()));
		TextView nicknameText = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("nicknameText", "id",
						activity.getPackageName()));
		TextView scoreText = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("scoreText", "id",
						activity.getPackageName()));
		TextView yealText = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("yealText", "id",
						activity.getPackageName()));
		TextView gillText = (TextView) activity.findViewById(activity
				.getResources().getIdentifier("gillText", "id",
						activity.getPackageName()));
		if (AppState.showWebViewOnLoad) {
			AppState.webView.setVisibility(View.VISIBLE);
			AppState.showWebViewOnLoad = false;
		}
		if (isGamePage) {
			headerMenuView.setVisibility(View.INVISIBLE);
			undermenu.setVisibility(View.INVISIBLE);
			line.setVisibility(View.INVISIBLE);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppState.displayWidth,
					AppState.displayHeight);
			params.gravity = Gravity.NO_GRAVITY;
			AppState.webView.setLayoutParams(params);
		} else {
			headerMenuView.setVisibility(View.VISIBLE);
			undermenu.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);

			// The WebView overlaps the header's lower 39 percent and stops above the footer. For
			// example, with a display height of 1280, a 200 px header and a 100 px footer, the
			// height is 1280 - 200 + 78 - 100 = 1058 and the top margin is 122. Heights come from
			// the current layout, so they are 0 if the views were never measured.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppState.displayWidth,
					AppState.displayHeight - headerMenuView.getHeight()
							+ headerMenuView.getHeight() * 39 / 100 - undermenu.getHeight()
							+ 0);
			params.topMargin = headerMenuView.getHeight() - headerMenuView.getHeight()
					* 39 / 100;
			params.gravity = Gravity.NO_GRAVITY;
			AppState.webView.setLayoutParams(params);
		}
		// When no session came from the URL in onPageStarted, the cookie named by
		// getGameSessionKey is used. For example, "a=1; KEY=xyz" gives "xyz". If the key appears
		// twice, the last one wins. When no cookies exist at all, the id stays empty.
		if (AppState.gameSessionId.equals("")) {
			String session = "";
			if (CookieManager.getInstance().getCookie(url) != null) {
				String pattern = ";";
				String[] cookies = Pattern.compile(pattern).split(
						CookieManager.getInstance().getCookie(url));
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].trim().startsWith(AppState.settings.getGameSessionKey() + "=")) {
						session = cookies[i].trim().substring(AppState.settings.getGameSessionKey().length() + 1);
					}
				}

				AppState.gameSessionId = session;
			}
		}
		// Adds a script tag for jsapi.js only when the page's HTML does not already mention it, so
		// repeated page loads do not add duplicate tags.
		AppState.webView
				.loadUrl("javascript:if(document.all[0].innerHTML.indexOf(\"jsapi.js\") < 0){var fileref=document.createElement('script');fileref.setAttribute('type','text/javascript');fileref.setAttribute('src', '"
						+ AppState.settings.getGameUrl() + "js/sp/jsapi.js');document.head.appendChild(fileref);}");
		// Both fetches start again on every finished page once a session exists. Each callback
		// overwrites the previous screen state.
		if (!AppState.gameSessionId.equals("")) {
			ScheduleCallback callback = new ScheduleCallback(this);
			ScheduleFetchTask task = new ScheduleFetchTask(this, callback);
			task.execute();
		}
		if (!AppState.gameSessionId.equals("")) {
			GameStatusCallback callback = new GameStatusCallback(this);
			GameStatusFetchTask task = new GameStatusFetchTask(this, callback);
			task.execute();
		}

		// The version check runs once per process, guarded by the AppState flag.
		if (!AppState.versionChecked) {
			MarketService ms = new MarketService(AppState.mainActivity);
			ms.locale("ja-JP");
			ms.level(1).checkVersion();
			AppState.versionChecked = true;
		}
		GcmRegistrar gcmRegister = new GcmRegistrar();
		gcmRegister.checkRegistration();
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (!activity.isFinishing()) {
			if (!this.progressDialog.isShowing()) {
				this.progressDialog.show();
			}
		}
		if (AppState.gameSessionId.equals("")) {
			int idx = url.indexOf(new StringBuilder(
					String.valueOf(AppState.settings.getGameSessionKey())).append("=").toString());
			if (idx >= 0) {
				url = url
						.substring(idx
								+ new StringBuilder(
										String.valueOf(AppState.settings.getGameSessionKey()))
										.append("=").toString().length());
				idx = url.indexOf("&");
				String session = "";
				if (idx == -1) {
					session = url.substring(0);
				} else {
					session = url.substring(0, idx);
				}
				if (session.length() > 0) {
					AppState.gameSessionId = session;
				}
			}
		}
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		AppState.webView.setVisibility(View.INVISIBLE);
		hasError = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle("通信エラー");
		builder.setMessage("通信が切れました。再読み込みを実行しますか？");
		builder.setPositiveButton("再読み込み", new ReloadClickListener(this));
		builder.setNegativeButton("終了", new FinishClickListener(this));
		builder.create().show();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			activity.startActivity(GameWebViewClient.createMailIntent(mt.getTo(),
					mt.getSubject(), mt.getBody(), mt.getCc()));
			view.reload();
		} else if (url.startsWith("market:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		} else if (url != null && url.startsWith("http://portal.example/")){
			view.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (url != null && url.startsWith("http://www.studio.example/app/")){
			view.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (url != null && url.startsWith("http://www.official.example/")){
			view.getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			view.loadUrl(url);
		}
		return true;
	}
}
