/*
 * Tests the age check that GameWebBridge.pay runs before buying coins. The flow is an intro dialog
 * titled 年齢認証, then a 確認 dialog with year and month inputs, then either an error message or a 購入確認
 * dialog whose positive button starts PurchaseActivity for a result. While a dialog is open,
 * another pay call shows nothing new. An adult birth date is saved and skips straight to
 * confirmation on a later pay. setUp clears the default shared preferences so no stored birth date
 * carries over, and sets AppState.finished to false, which refusals must leave unchanged.
 */
package jp.co.talvetra.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.talvetra.activity.PurchaseActivity;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class GameWebBridgePayTest {
	private static final String YEAR = "「年」が正しく入力されませんでした。\n再度やり直してください";
	private static final String MONTH = "「月」が正しく入力されませんでした。\n再度やり直してください";
	private static final String MINOR = "20歳未満の方はコインを購入することができません";
	private Activity activity;
	private GameWebBridge bridge;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without this, a birth date saved by an earlier test would skip the intro.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		AppState.settings = new AppSettings(activity);
		AppState.finished = false;
		// No sound manager is passed, so these tests depend on the dialogs alone.
		bridge = new GameWebBridge(activity, null);
	}

	private static AlertDialog click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest dialog, which is the one the click opened, or the same dialog if none
		// opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** Types the birth date into the input dialog that the intro's 次へ opens, then taps 次へ. */
	private static AlertDialog enter(String year, String month) {
		AlertDialog input = click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("確認", title(input));
		// The input dialog's first child is a row whose children 0 and 2 are the year and month
		// fields; child 1 is skipped.
		ViewGroup row = (ViewGroup) ((ViewGroup) shadowOf(input).getView()).getChildAt(0);
		((EditText) row.getChildAt(0)).setText(year);
		((EditText) row.getChildAt(2)).setText(month);
		return click(input, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void adultBirthDateIsSavedAndNextStartsPurchase() {
		bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("年齢認証", title(intro));
		bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
		// A second pay while the intro is open opens no new dialog.
		assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());

		AlertDialog confirm = enter("1990", "5");
		assertEquals("購入確認", title(confirm));
		bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		// Fresh AppSettings instances show that the date was written to storage, not only kept in
		// memory.
		assertEquals(1990, new AppSettings(activity).getAgeYear());
		assertEquals(5, new AppSettings(activity).getAgeMonth());

		click(confirm, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(PurchaseActivity.REQUEST_CODE, started.requestCode);
		assertEquals("buy", started.intent.getStringExtra("action"));
		// The key extra is the same for every sku; the sku and callback are passed through as
		// given.
		assertEquals("talvetra-coin", started.intent.getStringExtra("key"));
		assertEquals("talvetra.coin100", started.intent.getStringExtra("sku"));
		assertEquals("onBuy", started.intent.getStringExtra("callback"));

		// a stored adult date goes straight to the confirm dialog
		AppState.finished = false;
		bridge.pay("talvetra.coin500", "コイン500枚", false, "onBuy");
		assertEquals("購入確認", title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	/** The back key and a touch outside leave the dialog open. */
	private static void assertStaysOnBackAndTouchOutside(AlertDialog d) {
		// A full back press, then a touch outside the window at (-1, -1); the dialog must still be
		// showing after the looper runs.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		d.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -1, -1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(d.isShowing());
	}

	@Test
	public void introAndInputCloseOnlyThroughTheirButtons() {
		bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertStaysOnBackAndTouchOutside(intro);
		AlertDialog input = click(intro, AlertDialog.BUTTON_POSITIVE);
		assertStaysOnBackAndTouchOutside(input);
		click(input, AlertDialog.BUTTON_NEGATIVE);
		bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
		assertEquals("年齢認証", title(ShadowAlertDialog.getLatestAlertDialog()));
		// After a cancel from the input dialog, the next pay opens a new intro, so the guard
		// against repeat dialogs was released.
		assertNotSame(intro, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wrongDatesAndMinorsAreRefusedAndClearTheGuard() {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Empty year, empty month, year 1879, month 13, next year (the 時間 message, a date in the
		// future) and ten years ago (under 20, refused with MINOR); each case starts its own pay.
		String[][] cases = {
			{"", "5", YEAR},
			{"1990", "", MONTH},
			{"1879", "5", YEAR},
			{"1990", "13", MONTH},
			{String.valueOf(year + 1), "1", "時間が正しく入力されませんでした。\n再度やり直してください"},
			{String.valueOf(year - 10), "1", MINOR},
		};
		for (String[] c : cases) {
			bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
			AlertDialog shown = enter(c[0], c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], shadowOf(shown).getMessage().toString());
			assertFalse(AppState.finished);
		}
		// the minor's date is kept: the next pay refuses at once and starts nothing
		bridge.pay("talvetra.coin100", "コイン100枚", false, "onBuy");
		assertEquals(MINOR, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(AppState.finished);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
