/*
 * Runs GcmRegistrar.checkRegistration against StandInServer and checks when it registers with GCM
 * and posts the id to the pushGoogleGcmRegister endpoint. setUp starts the server, creates a user
 * and maps a new session token to it in gameSessions, so a post carrying AppState.gameSessionId is
 * filed under that user in PushRegistry. Tests count register posts relative to a count taken
 * after MainActivity is set up, so posts made during setup never count. Results come back on the
 * main looper, so waiting means idling it.
 */
package jp.co.talvetra.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.PushRegistry;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GcmRegistrarTest {
	private StandInServer.User user;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		user = StandInServer.newUser(0);
		String ses = StandInServer.newToken(8);
		StandInServer.gameSessions.put(ses, user.id);
		AppState.gameSessionId = ses;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static int posts() {
		int n = 0;
		// Holds the list's lock while iterating, so the scan does not run against concurrent
		// additions.
		synchronized (StandInServer.requests) {
			for (String r : StandInServer.requests) {
				if (r.startsWith("POST /game/js/sp/pushGoogleGcmRegister.php?ccswf=0.6&ses=")) n++;
			}
		}
		return n;
	}

	/** Idles the main looper until the server holds an id for the user. */
	private String awaitServerId() throws InterruptedException {
		// Tries at most 200 rounds of 25 ms, about 5 seconds, idling the main looper each round so
		// results posted to it can run.
		for (int i = 0; i < 200 && !PushRegistry.registrationIds.containsKey(user.id); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A last idle runs anything the registrar posted to the main thread after the server got
		// the id, before the test reads preferences.
		shadowOf(Looper.getMainLooper()).idle();
		return PushRegistry.registrationIds.get(user.id);
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void registersWithSenderIdOfSettingAndSendsIdWithSession() throws Exception {
		int before = posts();
		new GcmRegistrar().checkRegistration();
		// The test relies on register giving the same id again for the same sender id.
		String expected = GoogleCloudMessaging.getInstance(activity).register("123456789012");
		assertEquals(expected, awaitServerId());
		assertEquals(before + 1, posts());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(expected, prefs.getString("gcm_registered_id", ""));
		assertEquals(1, prefs.getInt("gcm_app_version", 0));
	}

	@Test
	public void sendsNothingWhileIdAndVersionAreStoredButAgainWhenVersionChanged() throws Exception {
		AppState.settings.setGcmRegisteredId("stored");
		AppState.settings.setGcmAppVersion(1);
		int before = posts();
		new GcmRegistrar().checkRegistration();
		// a second call after a version change: tasks run in order, so once it has posted,
		// anything the first call had started would have posted too
		AppState.settings.setGcmAppVersion(0);
		new GcmRegistrar().checkRegistration();
		awaitServerId();
		assertEquals(before + 1, posts());
	}

	@Test
	public void aFailedRegistrationAfterAnUpdateAndAnIdTheServerRefusedAreTriedAgain() throws Exception {
		String ses = AppState.gameSessionId;
		String expected = GoogleCloudMessaging.getInstance(activity).register("123456789012");
		// an update: an id and the old version are stored, and the registration fails
		AppState.settings.setGcmRegisteredId("stored");
		AppState.settings.setGcmAppVersion(0);
		// An empty gcmSenderId, set on the private field, makes this registration fail.
		ReflectionHelpers.setField(AppState.settings, "gcmSenderId", "");
		new GcmRegistrar().checkRegistration();
		StartDriver.awaitTasks();
		ReflectionHelpers.setField(AppState.settings, "gcmSenderId", "123456789012");
		// the server refuses the id: the session is not its
		AppState.gameSessionId = "unknown";
		new GcmRegistrar().checkRegistration();
		StartDriver.awaitTasks();
		// No id reached the server for the user, yet the next call with the right session still
		// registers, so neither the failure nor the refused post was taken as done.
		assertEquals(null, PushRegistry.registrationIds.get(user.id));
		AppState.gameSessionId = ses;
		new GcmRegistrar().checkRegistration();
		assertEquals(expected, awaitServerId());
	}
}
