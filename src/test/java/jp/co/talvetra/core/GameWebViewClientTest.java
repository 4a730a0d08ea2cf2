/*
 * Tests GameWebViewClient on a live MainActivity against StandInServer. When a game page finishes
 * loading, the client takes the session from a cookie or the ses query value and fetches the
 * player's status into the header texts. It also shows the league countdown and swaps the menu
 * images by whether a league is open. Battle pages hide the menus and give the web view the full
 * display height. A load error hides the web view and offers a reload. Links are handed off by
 * scheme and host. setUp registers game session "abc" for a new user and clears the stored session
 * and timer, so every test starts with no countdown running.
 */
package jp.co.talvetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.server.GameStatus;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewClientTest {
	/**
	 * Game pages are loaded under this base; the last test shows such URLs stay in the web view,
	 * while other hosts go out as intents.
	 */
	private static final String GAME = "http://localhost:8765/game/";
	private MainActivity activity;
	private GameWebViewClient client;
	private WebView web;
	private StandInServer.User user;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		user = StandInServer.newUser(0);
		StandInServer.gameSessions.put("abc", user.id);
		AppState.gameSessionId = "";
		AppState.versionChecked = true;
		AppState.remainingTimer = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the activity's queued startup work run before the client is built.
		shadowOf(Looper.getMainLooper()).idle();
		// The Runnable passed to the client does nothing here.
		client = new GameWebViewClient(activity, () -> { });
		web = AppState.webView;
	}

	private View find(String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private String text(String name) {
		return ((TextView) find(name)).getText().toString();
	}

	private void awaitText(String name, String old) throws InterruptedException {
		// Polls up to 200 × 25 ms, five seconds in all, and returns without failing on a timeout;
		// the asserts that follow catch a text that never changed.
		for (int i = 0; i < 200 && text(name).equals(old); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Bitmap drawn(String image) {
		return ((BitmapDrawable) ((ImageView) find(image)).getDrawable()).getBitmap();
	}

	/** Robolectric's bitmap keeps a line per draw */
	private int clockDraws() {
		// Counts "taken from" in the bitmap's description: two occurrences split it into three
		// parts, giving 2 draws.
		return shadowOf(drawn("imageViewDraw")).getDescription().split("taken from").length - 1;
	}

	private boolean shows(String menu, String asset) throws Exception {
		// sameAs compares pixels, so the menu must show exactly that asset.
		return drawn(menu).sameAs(BitmapFactory.decodeStream(activity.getAssets().open(asset)));
	}

	/**
	 * The league opens opensIn ms from now, repeats every 24 hours and stays open for 10 minutes.
	 */
	private static void league(long opensIn) {
		GameStatus.leagueStart = System.currentTimeMillis() + opensIn;
		GameStatus.leagueEvery = 24 * 60 * 60 * 1000L;
		GameStatus.leagueLength = 10 * 60 * 1000;
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void sessionCookieBringsLeagueCountdownAndStatus() throws Exception {
		// The league opened a minute ago with 10 minutes to run, so the timer shows at most
		// 00:09:00, and the pattern allows 00:0[0-8] for time spent waiting.
		league(-60 * 1000);
		GameStatus.Player p = GameStatus.player(user);
		p.level = 7;
		p.nowAp = 23;
		p.dailyGp = 1200;
		p.gill = 6789;
		CookieManager.getInstance().setCookie(GAME, "st=s1");
		// The session comes from the ses cookie, since the page URL carries none.
		CookieManager.getInstance().setCookie(GAME, "ses=abc");
		int drawsBefore = clockDraws();
		client.onPageFinished(web, GAME + "mypage.php");
		awaitText("gillText", "--");
		awaitText("reminingTimer", "--:--:--");

		assertTrue(AppState.battleOpen);
		assertTrue(shows("headerMenu", "menu/top_battle.png") && shows("bottomMenu", "menu/bottom_battle.png"));
		assertTrue(text("reminingTimer"), text("reminingTimer").matches("00:0[0-8]:\\d\\d"));
		assertTrue(clockDraws() > drawsBefore);
		// No yeal value is set for the player, so its text reads 0.
		assertEquals("7 23 " + user.nickname + " 1200 0 6789", text("lvText") + " " + text("apText") + " "
				+ text("nicknameText") + " " + text("scoreText") + " " + text("yealText") + " " + text("gillText"));
	}

	@Test
	public void beforeTheLeagueCountsDownToItsOpening() throws Exception {
		league(2 * 60 * 60 * 1000);
		// onPageStarted takes the session from the ses query value.
		client.onPageStarted(web, GAME + "mypage.php?ses=abc&p=1", null);
		assertEquals("abc", AppState.gameSessionId);
		client.onPageFinished(web, GAME + "mypage.php?ses=abc&p=1");
		awaitText("reminingTimer", "--:--:--");
		assertFalse(AppState.battleOpen);
		assertTrue(shows("headerMenu", "menu/top.png") && shows("bottomMenu", "menu/bottom.png"));
		// Two hours away, so the countdown reads 02:00:ss or, once a second has passed, 01:59:ss.
		assertTrue(text("reminingTimer"), text("reminingTimer").matches("0(1:59|2:00):\\d\\d"));
	}

	@Test
	public void gamePageHidesMenusAndAnErrorAsksToReload() {
		String[] menus = {"headerMenu", "bottomMenu", "imageViewDraw"};
		client.onPageFinished(web, GAME + "battle_play.php?ses=xyz");
		// On a battle page the client loads a script URL that includes the game's js/sp/jsapi.js.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("'" + GAME + "js/sp/jsapi.js'"));
		for (String id : menus) {
			assertEquals(View.INVISIBLE, find(id).getVisibility());
		}
		// With the menus hidden, the web view takes the whole display height; back on mypage it
		// shrinks again.
		assertEquals(AppState.displayHeight, web.getLayoutParams().height);
		client.onPageFinished(web, GAME + "mypage.php?ses=xyz");
		for (String id : menus) {
			assertEquals(View.VISIBLE, find(id).getVisibility());
		}
		assertTrue(web.getLayoutParams().height < AppState.displayHeight);

		// An error followed by a finish on the same URL hides the web view and shows a dialog
		// whose positive button reloads once; the next clean finish shows the web view again.
		client.onReceivedError(web, -2, "host lookup", GAME);
		client.onPageFinished(web, GAME);
		assertEquals(View.INVISIBLE, web.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		client.onPageFinished(web, GAME);
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void linksLeaveForMailMarketAndListedSites() {
		// The mailto address, subject, body and cc become the recipient, subject, text and cc of
		// an ACTION_SEND intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@t.example?subject=Hi&body=Yo&cc=c@t.example"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("a@t.example Hi Yo c@t.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " "
				+ mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT) + " "
				+ mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		client.shouldOverrideUrlLoading(web, "market://details?id=jp.co.talvetra");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		client.shouldOverrideUrlLoading(web, "http://www.official.example/news");
		assertEquals("http://www.official.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
		// A URL under the game base starts no activity and is loaded in the web view.
		client.shouldOverrideUrlLoading(web, GAME + "item.php");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(GAME + "item.php", shadowOf(web).getLastLoadedUrl());
	}
}
