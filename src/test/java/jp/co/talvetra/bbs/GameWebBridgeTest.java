/*
 * Tests the GameWebBridge calls the game page makes for sound, vibration, push setting, OS name,
 * session reset and opening other screens. setUp marks the version as checked before building
 * MainActivity, then drops its queued handler work and the splash request so the start's splash
 * and login do not run. It installs a SoundManager as AppState.audioPlayer and hands the same one
 * to the bridge. Volumes go through AppSettings, so a new bridge over fresh settings reads back
 * what the first one set.
 */
package jp.co.talvetra.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.talvetra.activity.BbsActivity;
import jp.co.talvetra.activity.ItemPaymentActivity;
import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.audio.SoundManager;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.data.Pair;

@RunWith(RobolectricTestRunner.class)
public class GameWebBridgeTest {
	private MainActivity activity;
	private GameWebBridge bridge;
	private MediaPlayer bgm;

	@Before
	public void setUp() {
		// Set before the activity is built, so its start is already past the version check.
		AppState.versionChecked = true;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// not the start's splash and login
		AppState.handler.removeCallbacksAndMessages(null);
		AppState.splashRequested = false;
		AppState.audioPlayer = newSoundManager();
		bridge = new GameWebBridge(activity, AppState.audioPlayer);
		// Playback reads the decrypted copy in tmp/, so that path gets the fake 1000 ms media
		// info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getFilesDir() + "/tmp/bgm1.mp3"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> bgm = player);
	}

	private SoundManager newSoundManager() {
		Map<String, Pair> files = new HashMap<String, Pair>();
		files.put("bgm1", new Pair(0, activity.getFilesDir() + "/res/bgm1.mp3"));
		files.put("se1", new Pair(1, activity.getFilesDir() + "/res/se1.ogg"));
		SoundManager sound = new SoundManager(files, AppState.settings.getContentPath(), activity);
		// playSe returns a stream id above 0 only for a loaded name; the unknown name "none" gives
		// -1.
		sound.loadSe("se1");
		return sound;
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void soundPlaysAndVolumesSurviveARestart() {
		bridge.playBgm("bgm1");
		assertTrue(bgm.isPlaying());
		bridge.setVolumeBgm(40);
		// A volume of 40 reaches the player as 0.4f.
		assertEquals(0.4f, shadowOf(bgm).getLeftVolume(), 0.001f);
		bridge.stopBgm();
		assertFalse(bgm.isPlaying());
		int stream = bridge.playSe("se1");
		assertTrue(stream > 0);
		assertEquals(-1, bridge.playSe("none"));
		bridge.stopSe(stream);
		bridge.setVolumeSe(30);
		bridge.setVolumeHistoryBgm(55);
		bridge.setVolumeHistorySe(66);

		// New settings and a new bridge read the four stored volumes back in the order BGM, SE,
		// history BGM, history SE.
		AppState.settings = new AppSettings(activity);
		GameWebBridge again = new GameWebBridge(activity, newSoundManager());
		assertEquals("40 30 55 66", again.getVolumeBgm() + " " + again.getVolumeSe() + " " + again.getVolumeHistoryBgm() + " "
				+ again.getVolumeHistorySe());
	}

	@Test
	public void deviceCallsAnswerThePage() {
		bridge.vibrate(0);
		// vibrate(0) still vibrates for 500 ms.
		assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		// With nothing stored, the push status reads as 1.
		assertEquals(1, bridge.getPushNotificationStatus());
		bridge.setPushNotificationStatus(0);
		assertEquals(0, new AppSettings(activity).getPushNotificationStatus());
		assertEquals("Android", bridge.getOs());
	}

	@Test
	public void resetGameClearsTheSessionAndLogsInAgain() {
		AppState.gameSessionId = "abc";
		// Cleared so the non-null check after the reset proves the reset started a new task.
		AppState.initializeTask = null;
		bridge.playBgm("bgm1");
		View splash = activity.findViewById(activity.getResources().getIdentifier("imageView1", "id", activity.getPackageName()));
		// The splash is hidden first, so VISIBLE after the reset shows that the reset brought it
		// back.
		splash.setVisibility(View.INVISIBLE);
		bridge.resetGame();
		assertEquals("", AppState.gameSessionId);
		assertFalse(bgm.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Two seconds of looper time let the delayed login run; its task is then cancelled so it
		// does not outlive the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(AppState.initializeTask);
		AppState.initializeTask.cancel(true);
	}

	@Test
	public void screensOpenWithTheirExtras() {
		bridge.showCommunity();
		assertEquals(BbsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		bridge.showItemPay(300, "剣", 100, 2, "よく切れる", "/img/1.png", "p1", "cb.php", "/end");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ItemPaymentActivity.REQUEST_CODE, started.requestCode);
		assertEquals(ItemPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		Bundle e = started.intent.getExtras();
		String[] keys = {"user_coin", "title", "price", "quantity", "description", "img_url", "payment_id", "callback_url", "endpoint_url"};
		Object[] values = {300, "剣", 100, 2, "よく切れる", "/img/1.png", "p1", "cb.php", "/end"};
		// Bundle.get returns boxed values, so 300, 100 and 2 match only if they were put as ints,
		// and the strings must match exactly.
		for (int k = 0; k < keys.length; k++) {
			assertEquals(keys[k], values[k], e.get(keys[k]));
		}
	}
}
