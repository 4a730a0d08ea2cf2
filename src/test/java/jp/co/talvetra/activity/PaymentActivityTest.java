/*
 * Runs PaymentActivity, the coin shop, against StandInServer and the IabHelper test hooks. setUp
 * starts the server, clears IabHelper's test purchase, builds the shop, makes it
 * AppState.mainActivity with fresh settings, and registers a new zero-coin user under a new sync
 * token, so credited coins show up in user.coins. buy takes one purchase end to end: tap the
 * second list entry, confirm, build the PurchaseActivity the shop started, and hand its result
 * back to the shop. Without a stored birth year and month, a tap opens the age check instead of
 * the confirm dialog.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static jp.co.talvetra.api.StartDriver.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
	private PaymentActivity shop;
	private StandInServer.User user;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		IabHelper.clearTestState();
		shop = Robolectric.buildActivity(PaymentActivity.class).setup().get();
		AppState.mainActivity = shop;
		AppState.settings = new AppSettings(shop);
		AppState.finished = false;
		user = StandInServer.newUser(0);
		AppState.serverSyncToken = StandInServer.newToken(16);
		StandInServer.sessions.put(AppState.serverSyncToken, user.id);
	}

	private AlertDialog tapPack() {
		ViewGroup list = (ViewGroup) shop.findViewById(shop.getResources().getIdentifier("payment_list", "id", shop.getPackageName()));
		// Child 1 of payment_list is the pack every test taps; which dialog it opens depends on
		// whether an age is stored.
		list.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A pack bought through the confirm dialog and PurchaseActivity, its result handed back to the shop. */
	private void buy(String json) throws Exception {
		AlertDialog confirm = tapPack();
		assertEquals("購入確認", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(shop).getNextStartedActivityForResult();
		assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
		// With no json, IabHelper holds no test purchase, so PurchaseActivity ends with an unpaid
		// result.
		if (json != null) {
			IabHelper.setTestPurchase(new Purchase(json, "sig"));
		}
		Activity pa = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup().get();
		// PurchaseActivity works through background tasks, so the main looper is idled until it
		// finishes.
		runUntil(pa::isFinishing);
		// Delivers the result as the system would, under the intent the shop started
		// PurchaseActivity with.
		shadowOf(shop).receiveResult(started.intent, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void boughtPackReturnsItsCoins() throws Exception {
		// A stored birth year and month make tapPack open the purchase confirm dialog instead of
		// the age check.
		AppState.settings.setAgeYear(1990);
		AppState.settings.setAgeMonth(1);
		// An unpaid purchase leaves the shop open and AppState.finished false.
		buy(null);
		assertFalse(shop.isFinishing());
		assertFalse(AppState.finished);

		buy(PurchaseActivityTest.receipt("talvetra.coin100"));
		// A paid 100-coin receipt makes the shop finish with RESULT_OK and add_coin 100, credits
		// the user once and leaves the stored receipt empty.
		runUntil(shop::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		assertEquals(100, shadowOf(shop).getResultIntent().getIntExtra("add_coin", 0));
		assertEquals(100, user.coins);
		assertEquals("", new AppSettings(shop).getReceipt());
	}

	@Test
	public void packsGoThroughTheAgeCheckAndLeavingReturnsNoCoins() {
		assertEquals("年齢認証", shadowOf(tapPack()).getTitle().toString());
		// With no age stored, the age dialog shows and PurchaseActivity is not started.
		assertNull(shadowOf(shop).getNextStartedActivityForResult());
		// Leaving through back finishes with RESULT_CANCELED and no intent, so no coins are
		// reported.
		shop.onBackPressed();
		assertTrue(shop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(shop).getResultCode());
		assertNull(shadowOf(shop).getResultIntent());
	}
}
