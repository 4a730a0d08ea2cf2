/*
 * Checks the dialog GcmPushDialogActivity shows for the last stored push. Its title and message
 * come from the push_notification_* preferences written in setUp. The positive button starts
 * MainActivity and finishes the activity, while the negative button or the back key finish it
 * without starting anything. The preferences are written before the activity is built because the
 * dialog reads them when the activity is created.
 */
package jp.co.talvetra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.talvetra.activity.MainActivity;
import jp.co.talvetra.api.StartDriver;

@RunWith(RobolectricTestRunner.class)
public class GcmPushDialogActivityTest {
	private GcmPushDialogActivity activity;
	private AlertDialog dialog;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.clear().putString("push_notification_title", "メンテナンス")
				.putString("push_notification_description", "本日15時から").commit();
		activity = Robolectric.buildActivity(GcmPushDialogActivity.class).setup().get();
		// getLatestAlertDialog returns the dialog most recently shown, here the one the activity
		// put up during setup.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void showsStoredPushAndGameButtonOpensMain() {
		assertEquals("メンテナンス", shadowOf(dialog).getTitle().toString());
		assertEquals("本日15時から", shadowOf(dialog).getMessage().toString());
		assertEquals("ゲームへ", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// AlertDialog buttons dispatch their clicks through a Handler, so the looper is idled
		// before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeButtonAndBackKeyClose() {
		assertEquals("閉じる", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		GcmPushDialogActivity other = Robolectric.buildActivity(GcmPushDialogActivity.class).setup().get();
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		// Both down and up are sent because a dialog acts on the back key only on key up, after it
		// has tracked the matching key down.
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}
}
