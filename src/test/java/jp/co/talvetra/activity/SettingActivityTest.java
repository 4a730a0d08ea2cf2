/*
 * Tests both settings screens against the SoundManager and AppSettings they share through
 * AppState. soundOfStoredSettings reloads the settings from storage and builds a new SoundManager
 * from them, so a test can check that a screen saved what it changed. The HTML test checks that
 * the page gets the player and page objects and that every player. or page. call in its asset
 * exists on them. The native test checks that switches and sliders keep the on/off state and the
 * remembered volume in step.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.audio.SoundManager;
import jp.co.talvetra.bbs.ActivityWindow;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;

/** Both settings screens: SettingActivity (HTML) and SettingNativeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private MainActivity main;

	@Before
	public void setUp() {
		AppState.versionChecked = true;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		soundOfStoredSettings();
	}

	private void soundOfStoredSettings() {
		AppState.settings = new AppSettings(main);
		// An empty map is passed; the tests use only the volumes and the object's identity as a
		// page interface.
		AppState.audioPlayer = new SoundManager(new HashMap(), AppState.settings.getContentPath(), main);
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void htmlSettingsGetPlayerAndPage() throws Exception {
		// Robolectric lays no frame on a WebView
		ReflectionHelpers.setField(AppState.webView, "mRight", 320);
		ReflectionHelpers.setField(AppState.webView, "mBottom", 360);
		MainActivity.createJavascriptApi();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		WebView web = (WebView) s.findViewById(s.getResources().getIdentifier("webView1", "id", s.getPackageName()));
		assertEquals("file:///android_asset/game_setting.html", shadowOf(web).getLastLoadedUrl());
		// The page's player is the very SoundManager in AppState.audioPlayer, so page changes
		// reach the game's sound.
		assertSame(AppState.audioPlayer, shadowOf(web).getJavascriptInterface("player"));
		ActivityWindow page = (ActivityWindow) shadowOf(web).getJavascriptInterface("page");
		// The page object reports the main WebView's size, 320 by 360 as set above.
		assertEquals(320 * 360, page.getClientWidth() * page.getClientHeight());

		// the page calls only methods these two objects have
		String html = new String(s.getAssets().open("game_setting.html").readAllBytes(), "UTF-8");
		// Matches calls such as player.name( or page.name( in the HTML; each name must be among
		// the public methods of the object bound under that name.
		Matcher m = Pattern.compile("(player|page)\\.(\\w+)\\(").matcher(html);
		int calls = 0;
		for (; m.find(); calls++) {
			String methods = Arrays.toString(shadowOf(web).getJavascriptInterface(m.group(1)).getClass().getMethods());
			assertTrue(m.group(), methods.contains("." + m.group(2) + "("));
		}
		// At least nine matches make sure the pattern has not silently matched nothing.
		assertTrue(calls >= 9);
		// page.close finishes the settings activity.
		page.close();
		assertTrue(s.isFinishing());
	}

	@Test
	public void nativeSwitchesAndSlidersSetTheVolumesThatLoadBack() {
		// Stored: BGM 60, and SE off with 35 as the volume to restore.
		AppState.settings.setBgmVolume(60);
		AppState.settings.setSeVolume(0);
		AppState.settings.setSeVolumeHistory(35);
		AppState.settings.savePreferences();
		soundOfStoredSettings();
		SettingNativeActivity s = Robolectric.buildActivity(SettingNativeActivity.class).setup().get();
		// A volume of 0 shows as off, and the SE slider shows the history value 35 rather than 0.
		assertTrue(s.bgm_on.isChecked() && !s.se_on.isChecked());
		assertEquals("60 35", s.bgm_volume.getProgress() + " " + s.se_volume.getProgress());

		((RadioButton) s.findViewById(s.getResources().getIdentifier("bgm_off", "id", s.getPackageName()))).setChecked(true);
		assertEquals(0, AppState.audioPlayer.getVolumeBgm());
		assertEquals(60, AppState.audioPlayer.getVolumeHistoryBgm());
		SeekBar.OnSeekBarChangeListener se = shadowOf(s.se_volume).getOnSeekBarChangeListener();
		// Moving the SE slider to 70 between start and stop tracking turns SE on.
		se.onStartTrackingTouch(s.se_volume);
		s.se_volume.setProgress(70);
		se.onStopTrackingTouch(s.se_volume);
		assertTrue(s.se_on.isChecked());

		// Reloading from storage shows the changes were saved: BGM off with 60 on its slider, SE
		// on at 70.
		soundOfStoredSettings();
		s = Robolectric.buildActivity(SettingNativeActivity.class).setup().get();
		assertTrue(!s.bgm_on.isChecked() && s.se_on.isChecked());
		assertEquals("60 70", s.bgm_volume.getProgress() + " " + s.se_volume.getProgress());
		// Moving the BGM slider with no tracking calls also turns BGM on and saves 45.
		s.bgm_volume.setProgress(45);
		assertTrue(s.bgm_on.isChecked());
		assertEquals(45, new AppSettings(main).getBgmVolume());
	}
}
