/*
 * Tests how MainActivity takes PurchaseActivity's result and checks a paid receipt with
 * StandInServer. The page callback named in the intent is run with 1 or 0 and the receipt JSON.
 * The receipt stays stored until the server accepts it, and a refusal, logout or network failure
 * shows a dialog. purchase builds PurchaseActivity with the extras a buy call gives it, and
 * deliver hands its result to MainActivity under PurchaseActivity.REQUEST_CODE.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.co.talvetra.api.StartDriver.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
	private MainActivity main;
	private StandInServer.User user;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		IabHelper.clearTestState();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Set true here; the result handling sets it false when the check has ended, which the
		// tests wait on.
		AppState.finished = true;
		user = StandInServer.newUser(0);
		AppState.serverSyncToken = StandInServer.newToken(16);
		StandInServer.sessions.put(AppState.serverSyncToken, user.id);
	}

	/**
	 * Each call gets a new random order id, so two calls give different orders, while one receipt
	 * delivered twice is the same order.
	 */
	static String receipt(String sku) {
		return "{\"orderId\":\"GPA." + StandInServer.newToken(8) + "\",\"packageName\":\"jp.co.talvetra\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":\"1700000000000\",\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
	}

	/** PurchaseActivity as pay starts it; json: the purchase the billing stand-in makes. */
	static Activity purchase(String json) throws Exception {
		if (json != null) {
			IabHelper.setTestPurchase(new Purchase(json, "sig"));
		}
		// The extras PurchaseActivity reads: action, product key, sku, and the page callback name
		// that the result later runs.
		Intent i = new Intent().putExtra("action", "buy").putExtra("key", "talvetra-coin")
				.putExtra("sku", "talvetra.coin100").putExtra("callback", "onBuy");
		final Activity pa = Robolectric.buildActivity(PurchaseActivity.class, i).setup().get();
		runUntil(pa::isFinishing);
		return pa;
	}

	private void deliver(Activity pa) {
		main.onActivityResult(PurchaseActivity.REQUEST_CODE, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
	}

	private static String lastUrl() {
		return shadowOf(AppState.webView).getLastLoadedUrl();
	}

	private static String lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void unpaidRunsCallbackZero() throws Exception {
		Activity pa = purchase(null);
		deliver(pa);
		// An unpaid result runs the callback with 0 and an empty receipt.
		assertEquals("javascript:onBuy(0, '');", lastUrl());
		assertFalse(AppState.finished);
	}

	@Test
	public void paidIsConsumedCheckedAndCreditedOnce() throws Exception {
		String json = receipt("talvetra.coin100");
		Activity pa = purchase(json);
		deliver(pa);
		// The receipt is stored before the server check, so a check that fails leaves it to be
		// checked again when the game page loads.
		assertEquals(json, new AppSettings(main).getReceipt());
		runUntil(() -> ("javascript:onBuy(1, '" + json + "');").equals(lastUrl()));
		// Cleared once the server has credited the 100 coins.
		assertEquals("", new AppSettings(main).getReceipt());
		assertEquals(100, user.coins);
		assertFalse(AppState.finished);

		// the same order again is refused
		deliver(pa);
		// The server refuses the repeated order id: the callback gets 0, an invalid-receipt
		// message shows, and the coins stay at 100.
		runUntil(() -> ("javascript:onBuy(0, '" + json + "');").equals(lastUrl()));
		assertEquals("購入レシートが不正です。", lastMessage());
		assertEquals(100, user.coins);
	}

	@Test
	public void unknownStLogsOutAndNoServerShowsNetworkDialog() throws Exception {
		Intent paid = new Intent().putExtra("info", receipt("talvetra.coin100")).putExtra("signature", "sig").putExtra("callback", "onBuy");
		// A sync token the server does not know makes the check show the logout-and-restart
		// message.
		AppState.serverSyncToken = "unknown";
		main.onActivityResult(PurchaseActivity.REQUEST_CODE, Activity.RESULT_OK, paid);
		runUntil(() -> !AppState.finished);
		assertEquals("ユーザはログアウトされた。今自動的に再起動する。", lastMessage());

		// With serverUrl changed by reflection the connection fails, which shows the network
		// failure dialog and keeps the receipt stored.
		Field url = AppSettings.class.getDeclaredField("serverUrl");
		url.setAccessible(true);
		url.set(AppState.settings, "http://localhost:1");
		AppState.finished = true;
		main.onActivityResult(PurchaseActivity.REQUEST_CODE, Activity.RESULT_OK, paid);
		runUntil(() -> !AppState.finished);
		assertEquals("通信に失敗しました。\nネットワーク状態が良い場所で起動してください。", lastMessage());
		assertEquals(paid.getStringExtra("info"), new AppSettings(main).getReceipt());
	}

	@Test
	public void storedReceiptIsCheckedWhenTheFirstPageHasLoaded() throws Exception {
		// A receipt saved by an earlier start is checked when the game page finishes loading: a
		// wait dialog shows until the server credits 500 coins and the receipt is cleared.
		AppState.settings.setReceipt(receipt("talvetra.coin500"));
		AppState.settings.savePreferences();
		MainActivity.setWebViewSetting();
		// onPageFinished is called directly with the game URL because Robolectric loads no page.
		shadowOf(AppState.webView).getWebViewClient().onPageFinished(AppState.webView, AppState.settings.getGameUrl());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("通信中...", shadowOf(wait).getTitle().toString());
		assertTrue(wait.isShowing());
		runUntil(() -> user.coins == 500);
		runUntil(() -> !wait.isShowing());
		assertEquals("", new AppSettings(main).getReceipt());
	}
}
