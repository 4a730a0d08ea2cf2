/*
 * Runs the whole start against StandInServer: guest registration, member login, sound download,
 * game page post and the timed session check. setUp starts the server and resets the AppState the
 * start reads, including the cookies and the list of resources the server withholds. Each test
 * launches through StartDriver and then reads StandInServer's users, sessions and requests.
 * Downloaded files are compared with ResourceFiles.resources.
 */
package jp.co.talvetra.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.activity.SettingNativeActivity;
import jp.co.talvetra.bbs.GameWebBridge;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.ResourceFiles;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
	private static final String GAME = "http://localhost:8765/game/";

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ResourceFiles.missing.clear();
		CookieManager.getInstance().removeAllCookies(null);
		AppState.splashRequested = false;
		AppState.gameSessionId = "";
		AppState.serverSyncToken = null;
		AppState.audioPlayer = null;
		// A 600 s check interval keeps the session check out of tests that do not set their own.
		AppState.timeout = 600;
		// the version check asks an outside market, which is not part of the start
		AppState.versionChecked = true;
	}

	@After
	public void tearDown() {
		// Cleared again so a withheld file does not carry over into later tests.
		ResourceFiles.missing.clear();
		StartDriver.awaitTasks();
	}

	private static File file(String dir, String name) {
		// res and tmp under the app's files directory hold the downloaded sound files.
		return new File(AppState.mainActivity.getFilesDir(), dir + "/" + name);
	}

	private static boolean splashShown() {
		return AppState.mainActivity.findViewById(AppState.mainActivity.getResources().getIdentifier("imageView1", "id",
				AppState.mainActivity.getPackageName())).getVisibility() == View.VISIBLE;
	}

	private static StandInServer.User userOfGame(StartDriver d) {
		// Takes st from a last post body such as st=ab12&width=320&height=480, giving ab12; a body
		// of another form is kept whole and finds no session.
		String st = d.posts.get(d.posts.size() - 1).replaceAll("^st=([0-9a-f]+)&width=\\d+&height=\\d+$", "$1");
		return StandInServer.users.get(StandInServer.sessions.get(st));
	}

	@Test
	public void firstStartRegistersAGuestDownloadsTheSoundsAndPostsTheGamePage() throws Exception {
		StartDriver d = StartDriver.launch();

		// A guest is registered under the stored user name with grade 0, and its password and
		// access token are kept in settings.
		String id = AppState.settings.getUserName();
		StandInServer.User guest = StandInServer.users.get(id);
		assertEquals(0, guest.grade);
		assertEquals(guest.password, AppState.settings.getPassword());
		assertEquals(id, StandInServer.accessTokens.get(AppState.settings.getAccessToken()));
		assertEquals("ログインしました。", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(GAME), d.urls);
		assertTrue(d.posts.get(0).startsWith("st=" + AppState.serverSyncToken + "&width="));
		assertEquals(guest, userOfGame(d));
		assertTrue(shadowOf(AppState.webView).getJavascriptInterface("api") instanceof GameWebBridge);
		assertFalse(AppState.splashRequested);
		// Each file under res differs from the server's bytes while tmp holds them unchanged.
		for (ResourceFiles.Resource r : ResourceFiles.resources.values()) {
			assertFalse(Arrays.equals(r.bytes, Files.readAllBytes(file("res", r.name).toPath())));
			assertArrayEquals(r.bytes, Files.readAllBytes(file("tmp", r.name).toPath()));
		}
		// The downloaded sound effect plays and gives a positive id; bgm-title gives -1.
		assertTrue(AppState.audioPlayer.playSe("9003-017-B") > 0);
		assertEquals(-1, AppState.audioPlayer.playSe("bgm-title"));
	}

	@Test
	public void aMemberLogsInWithTheStoredPasswordAndAWrongOneEndsInTheErrorDialog() throws Exception {
		// A first launch creates the settings, then the activity is torn down so the next launch
		// starts fresh.
		StartDriver.launch().controller.pause().stop().destroy();
		// as the mail-code login stores a member on this install
		StandInServer.User member = StandInServer.newUser(1);
		AppState.settings.setUserName(member.id);
		AppState.settings.setPassword(member.password);
		AppState.settings.setGrade(1);
		AppState.settings.savePreferences();

		StartDriver d = StartDriver.launch();
		assertEquals(member, userOfGame(d));
		d.controller.pause().stop().destroy();

		// A wrong password ends in the failure dialog and nothing is posted.
		AppState.settings.setPassword("wrong");
		AppState.settings.savePreferences();
		d = StartDriver.launch();
		assertEquals(StartDriver.FAILED, StartDriver.error());
		assertTrue(d.urls.isEmpty());
	}

	@Test
	public void aResourceMissingOnTheServerEndsInTheErrorDialogWithNothingHalfDone() throws Exception {
		// The server withholds this file, so the download fails part way through.
		ResourceFiles.missing.add("bgm_battle.wav");
		StartDriver d = StartDriver.launch();

		assertEquals(StartDriver.FAILED, StartDriver.error());
		assertTrue(d.urls.isEmpty());
		Button end = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("終了", end.getText().toString());
		// The end button finishes the activity, leaves no sound player, and leaves neither copy of
		// the withheld file.
		end.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppState.mainActivity.isFinishing());
		assertNull(AppState.audioPlayer);
		assertFalse(file("res", "bgm_battle.wav").exists());
		assertFalse(file("tmp", "bgm_battle.wav").exists());
		for (ResourceFiles.Resource r : ResourceFiles.resources.values()) {
			File done = file("res", r.name);
			// A res file that exists has its full stored length: the byte count rounded up to the
			// next multiple of 8, with 8 more when it is already a multiple, so 13 → 16 and 16 →
			// 24, and no half-written file is left.
			assertTrue(!done.exists() || done.length() == r.bytes.length + 8 - r.bytes.length % 8);
		}
	}

	@Test
	public void theSessionCheckLogsInAgainOnceTheServerNoLongerKnowsTheSession() throws Exception {
		// A 10 s check interval lets idleFor(10 s) run the session check.
		AppState.timeout = 10;
		StartDriver d = StartDriver.launch();
		// Loading the game page creates a game session on the server, whose id the app then holds
		// in AppState.gameSessionId.
		d.loadGamePage();
		String ses = AppState.gameSessionId;
		String st = AppState.serverSyncToken;
		assertEquals(userOfGame(d).id, StandInServer.gameSessions.get(ses));
		assertFalse(splashShown());

		checkKeepsTheGame(ses);

		// Once the server forgets the session, the next check shows the splash, and the splash
		// timer logs in again with a new sync token while the old one still maps to the user.
		StandInServer.gameSessions.remove(ses);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StartDriver.runUntil(StartLoginTest::splashShown);
		d.splashTimer();
		assertEquals(2, d.urls.size());
		assertFalse(st.equals(AppState.serverSyncToken));
		assertEquals(userOfGame(d).id, StandInServer.sessions.get(st));

		d.loadGamePage();
		assertFalse(ses.equals(AppState.gameSessionId));
		assertEquals(userOfGame(d).id, StandInServer.gameSessions.get(AppState.gameSessionId));
		checkKeepsTheGame(AppState.gameSessionId);
	}

	/** Lets the timer's session check of ses run and asserts it keeps the game: no splash. */
	private static void checkKeepsTheGame(String ses) {
		// The exact request line StandInServer records for the check: the path, the ccswf and ses
		// parameters, and the st and g cookies.
		String check = "GET /game/js/sp/stVerify.php?ccswf=0.6&ses=" + ses + " cookie=st=" + AppState.serverSyncToken + ";g=talvetra";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		StartDriver.runUntil(() -> StandInServer.requests.contains(check));
		// Waits for the check's task and its result before the splash is looked at.
		StartDriver.awaitTasks();
		assertFalse(splashShown());
	}

	@Test
	public void gameSettingIsOfferedDuringASplashOnlyOnceTheGameBridgeExists() throws Exception {
		// a new install: nothing of an earlier start is in memory
		AppState.gameBridge = null;
		// start, not launch, so the menu is read before the splash timer has run.
		StartDriver d = StartDriver.start();
		MainActivity main = d.controller.get();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// With no gameBridge, item 1, the settings entry, is hidden during the splash.
		assertFalse(menu.getItem(1).isVisible());

		d.splashTimer();
		// resetGame brings the splash back now that gameBridge exists, so item 1 shows and opens
		// SettingNativeActivity.
		AppState.gameBridge.resetGame();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splashShown());
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(1).isVisible());
		main.onOptionsItemSelected(menu.getItem(1));
		// The settings screen built from the started intent stays open.
		assertFalse(Robolectric.buildActivity(SettingNativeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().isFinishing());
	}
}
