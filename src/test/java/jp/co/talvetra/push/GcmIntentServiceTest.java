/*
 * Runs the app's GCM receive path end to end under Robolectric: a broadcast goes to the app's
 * receiver, the service intent that receiver starts is captured, and GcmIntentService handles it
 * on the test thread. Each test then reads what the handling left behind: the title and
 * description in default shared preferences, the notification posted under id 1, and any activity
 * started. Preferences are wiped before each test, so an absent title proves nothing was stored.
 */
package jp.co.talvetra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.bbs.GameWebBridge;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Resets the static ContextHolder.context so no test inherits one set by an earlier test.
		ContextHolder.context = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().clear().commit();
	}

	/** Delivers a GCM intent to the receiver and runs the service it starts. */
	private void receive(String type, String title, String description) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", title).putExtra("description", description);
		// With no message_type extra the intent counts as an ordinary message, as the first test
		// relies on.
		if (type != null) gcm.putExtra("message_type", type);
		app.sendOrderedBroadcast(gcm, null);
		// The ordered broadcast is only queued; idling the main looper runs the receiver before
		// the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built and onHandleIntent
		// called directly, running the handling synchronously on the test thread.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void messageIsStoredNotifiedAndOpensDialog() {
		receive(null, "イベント開始", "今すぐ参加しよう");
		assertEquals("イベント開始", prefs.getString("push_notification_title", null));
		assertEquals("今すぐ参加しよう", prefs.getString("push_notification_description", null));
		Notification n = shadowOf(notifications()).getNotification(1);
		assertEquals("イベント開始", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("今すぐ参加しよう", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName()), n.icon);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(GcmPushDialogActivity.class.getName(), dialog.getComponent().getClassName());
	}

	@Test
	public void statusZeroStoresButPostsNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		new GameWebBridge(main, null).setPushNotificationStatus(0);
		// Drops activities started while MainActivity was set up, so the null check below sees
		// only what the push started.
		shadowOf(app).clearNextStartedActivities();
		receive("gcm", "t", "d");
		assertEquals("t", prefs.getString("push_notification_title", null));
		assertEquals(0, shadowOf(notifications()).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void deletedAndSendErrorStoreNothing() {
		receive("deleted_messages", "t1", "d1");
		receive("send_error", "t2", "d2");
		assertNull(prefs.getString("push_notification_title", null));
		assertEquals(0, shadowOf(notifications()).size());
	}
}
