/*
 * Robolectric tests of SoundManager's background music and of the decryption it runs at init.
 * setUp registers fake media info for each track's decrypted copy under tmp/, and a create
 * listener points bgm at every new MediaPlayer, so a test always inspects the most recent player.
 * sound() builds a manager whose entries point at encrypted files under res/, each with first
 * value 0. The first two tests check how a new track or a fade-out treats the current player. The
 * last test checks that a failed decryption is repeated by the next manager's init.
 */
package jp.co.talvetra.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.core.DesCipher;
import jp.co.talvetra.data.Pair;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
	private Activity activity;
	private MediaPlayer bgm;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppState.settings = new AppSettings(activity);
		for (String name : new String[] {"bgm1", "bgm2"}) {
			// The player's data source is the decrypted copy in tmp/, so the media info is keyed
			// by that path and gives the shadow a 1000 ms track to prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getFilesDir() + "/tmp/" + name + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// Each new player overwrites bgm, so after playBgm("bgm2") it holds the second player,
		// while `first` keeps the one before it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> bgm = player);
	}

	private SoundManager sound(String... names) {
		Map<String, Pair> files = new HashMap<String, Pair>();
		for (String name : names) {
			files.put(name, new Pair(0, activity.getFilesDir() + "/res/" + name + ".mp3"));
		}
		return new SoundManager(files, AppState.settings.getContentPath(), activity);
	}

	@Test
	public void aNewTrackReleasesTheOldPlayerAndAFadeOutLeavesIt() throws Exception {
		SoundManager sound = sound("bgm1", "bgm2");
		// no music yet: nothing to fade
		new FadeOutTask(sound, 0).run();
		sound.playBgm("bgm1");
		MediaPlayer first = bgm;
		// The 1000 ms fade runs on its own thread, so the volume change and the next track arrive
		// mid-fade; the asserts show the old player ends up released and the new one keeps 40,
		// read as 0.4f.
		Thread fade = new Thread(new FadeOutTask(sound, 1000));
		fade.start();
		Thread.sleep(50);
		sound.setVolumeBgm(40);
		sound.playBgm("bgm2");
		fade.join();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(bgm.isPlaying());
		assertEquals(0.4f, shadowOf(bgm).getLeftVolume(), 0.001f);
		assertEquals(40, sound.getVolumeBgm());
	}

	@Test
	public void aTrackFadedOutPlaysAgainWhenAskedFor() {
		SoundManager sound = sound("bgm1");
		sound.playBgm("bgm1");
		new FadeOutTask(sound, 0).run();
		assertFalse(bgm.isPlaying());
		assertTrue(sound.playBgm("bgm1"));
		assertTrue(bgm.isPlaying());
	}

	@Test
	public void aDecryptionThatFailedIsDoneAgainAtTheNextStart() throws Exception {
		byte[] clear = new byte[3000];
		Arrays.fill(clear, (byte) 7);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		new DesCipher(AppState.settings.getContentPath()).encryptStream(new ByteArrayInputStream(clear), encrypted);
		File source = new File(activity.getFilesDir(), "res/bgm1.mp3");
		source.getParentFile().mkdirs();
		// a damaged download: the decryption fails part way
		Files.write(source.toPath(), Arrays.copyOf(encrypted.toByteArray(), 2051));
		SoundManager sound = sound("bgm1");
		sound.init(m -> null);
		assertFalse(sound.getInitResult());

		// The whole file is written, and a new manager's init must then produce a tmp copy equal
		// byte for byte to the clear data, overwriting whatever the failed run left.
		Files.write(source.toPath(), encrypted.toByteArray());
		sound = sound("bgm1");
		sound.init(m -> null);
		assertTrue(sound.getInitResult());
		assertArrayEquals(clear, Files.readAllBytes(new File(activity.getFilesDir(), "tmp/bgm1.mp3").toPath()));
	}
}
