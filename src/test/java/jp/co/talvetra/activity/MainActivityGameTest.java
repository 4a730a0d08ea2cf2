/*
 * Drives MainActivity under Robolectric through game-time input: header and bottom menu taps, the
 * options menu, the back key, a page alert and a 404 title. Each test starts from the AppState
 * values that setUp sets and from a built, idled activity whose WebView is read back from
 * AppState.webView. Results are mostly read as the last URL that WebView was asked to load.
 * AppState statics carry over between tests, so setUp resets the ones these tests read, and
 * tearDown waits for every AsyncTask a test started.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityGameTest {
	/**
	 * Game base URL; each expected navigation URL is this plus a page name and the session id that
	 * setUp puts in AppState.
	 */
	private static final String GAME = "http://localhost:8765/game/";
	/**
	 * Every menu navigation is expected to load this prefix, which plays a sound effect and then
	 * sets location.href, so an expected URL reads SE + target + "';".
	 */
	private static final String SE = "javascript:jsapi.playSe('9003-017-B',function(playId){}); location.href='";
	private MainActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		// Appears as ses=abc in each expected menu URL.
		AppState.gameSessionId = "abc";
		AppState.battleOpen = false;
		// Marked as done so this start does not run the version check.
		AppState.versionChecked = true;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running what onCreate posted puts the WebView and views in place before a test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		webView = AppState.webView;
	}

	private View find(String name) {
		// Resolves a view from its id name at run time through Resources.getIdentifier.
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private void tap(String menu, int x) {
		// Only an ACTION_UP at (x, 5) is sent, so a menu must act on release and choose its entry
		// by x alone.
		find(menu).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
	}

	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@After
	public void tearDown() {
		// Stops an AsyncTask from this test waiting on a looper that the next test no longer runs.
		StartDriver.awaitTasks();
	}

	@Test
	public void menuTapsGoToTheActionUnderTheFinger() {
		// Robolectric lays no frame on a WebView
		ReflectionHelpers.setField(webView, "mRight", 320);
		// With a width of 320, x = 110 falls on the header entry that opens quest.php.
		tap("headerMenu", 110);
		assertEquals(SE + GAME + "quest.php?ses=abc';", lastUrl());
		tap("bottomMenu", 1);
		assertEquals(SE + GAME + "mypage.php?ses=abc';", lastUrl());
		// The battle entry is expected to load battle.php only once battleOpen is set.
		AppState.battleOpen = true;
		tap("bottomMenu", 90);
		assertEquals(SE + GAME + "battle.php?ses=abc';", lastUrl());
		// Taps at x = 319, the last pixel of the 320 width, load nothing new, so the last URL
		// stays the battle page.
		tap("bottomMenu", 319);
		tap("headerMenu", 319);
		assertEquals(SE + GAME + "battle.php?ses=abc';", lastUrl());
	}

	@Test
	public void optionsMenuFollowsSplashAndActs() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// While the splash is requested, items 0 and 2 are hidden; onPrepareOptionsMenu reads
		// AppState.splashRequested on each call.
		assertTrue(!menu.getItem(0).isVisible() && !menu.getItem(2).isVisible());
		AppState.splashRequested = false;
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(0).isVisible() && menu.getItem(2).isVisible());

		// Item 0 reloads the page, item 1 starts SettingNativeActivity and item 2 opens the exit
		// confirmation.
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals("javascript:window.location.reload( true )", lastUrl());
		activity.onOptionsItemSelected(menu.getItem(1));
		assertEquals(SettingNativeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(menu.getItem(2));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ゲームを終了してもよろしいですか？", shadowOf(exit).getMessage().toString());
		// The negative button of the exit dialog keeps the activity running.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyCallsThePageCallbackOrGoesBack() {
		// While the splash is requested, back is consumed and loads nothing.
		String before = lastUrl();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals(before, lastUrl());
		AppState.splashRequested = false;
		// After createJavascriptApi, back with no page callback runs history.back(); once a
		// callback name is set on AppState.gameBridge, back calls that function instead.
		MainActivity.createJavascriptApi();
		activity.dispatchKeyEvent(back);
		assertEquals("javascript:history.back();", lastUrl());
		AppState.gameBridge.setBackButtonCallback("onBack");
		activity.dispatchKeyEvent(back);
		assertEquals("javascript:onBack();", lastUrl());
	}

	@Test
	public void pageAlertShowsAMessageThatItsButtonCloses() {
		// setWebViewSetting installs the WebChromeClient that the test calls directly; true from
		// onJsAlert means the app shows its own dialog.
		MainActivity.setWebViewSetting();
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, GAME, "届きました", new JsResult(r -> { })));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("届きました", shadowOf(alert).getMessage().toString());
		assertEquals("確認", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dismissal caused by the click run before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
	}

	@Test
	public void notFoundTitleHidesTheViewAndOffersTheTopPage() {
		// Set false so the last assertion shows that the top-page button sets it back to true.
		AppState.showWebViewOnLoad = false;
		MainActivity.setWebViewSetting();
		// A 404 Not Found title hides the WebView and the bottom menu and opens a dialog with an
		// end button and a top-page button.
		shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "404 Not Found");
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertEquals(View.INVISIBLE, find("bottomMenu").getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("トップページへ", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The top-page button loads the game base URL again.
		assertEquals(GAME, lastUrl());
		assertTrue(AppState.showWebViewOnLoad);
	}
}
