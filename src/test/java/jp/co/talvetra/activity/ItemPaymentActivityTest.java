/*
 * Robolectric tests of the item purchase screen, opened the way the game page opens it through
 * GameWebBridge.showItemPay on a MainActivity, against StandInServer started before each test.
 * They check the values the page receives after loading, with quotes and line breaks escaped. They
 * check that cancel and the back key make the game's WebView go back, and that coins bought in
 * PaymentActivity are added to the shown balance. They also check that confirming records the
 * payment on the server and loads the endpoint in the game's WebView. The last test calls
 * HttpGetTask directly on the callback URL.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static jp.co.talvetra.api.StartDriver.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.bbs.GameWebBridge;
import jp.co.talvetra.server.StandInServer;
import jp.co.talvetra.core.AppState;

@RunWith(RobolectricTestRunner.class)
public class ItemPaymentActivityTest {
	private static final String IMG = "http://localhost:8765/img/a.png";
	private static final String ENDPOINT = "http://localhost:8765/game/item_done.php";
	private MainActivity main;
	private ShadowActivity.IntentForResult started;
	private String payId;
	private final List<String> pageCalls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The suffix from StandInServer.newToken lets the log check find this test's entries by
		// payId.
		payId = "pay-" + StandInServer.newToken(4);
	}

	/** The screen as the game page's showItemPay opens it. */
	private ItemPaymentActivity open() {
		// 10 is the user's coin count that setUserCoin shows. The quoted name, 300, 2, the
		// two-line text and IMG come back through setItem, and the payment id, callback URL and
		// ENDPOINT follow.
		new GameWebBridge(main, null).showItemPay(10, "剣 \"極\"", 300, 2, "一行目\n二行目", IMG, payId,
				"http://localhost:8765/api/rest/payment/item/callback?payment_id=" + payId, ENDPOINT);
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ItemPaymentActivity.REQUEST_CODE, started.requestCode);
		// Builds the real screen from the intent that showItemPay started.
		return Robolectric.buildActivity(ItemPaymentActivity.class, started.intent).setup().get();
	}

	/** A page that records the activity's calls. */
	private WebViewClient recordPage(ItemPaymentActivity a) {
		// Keeps the original client so onPageFinished can be driven by hand. It then swaps in a
		// WebView whose loadUrl only records, so the activity's javascript: calls land in
		// pageCalls.
		WebViewClient client = shadowOf(a.mWebView).getWebViewClient();
		a.mWebView = new WebView(a) {
			@Override
			public void loadUrl(String url) {
				pageCalls.add(url);
			}
		};
		return client;
	}

	private static String mainUrl() {
		return shadowOf(AppState.webView).getLastLoadedUrl();
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void itemReachesThePageEscaped() {
		ItemPaymentActivity a = open();
		WebView page = a.mWebView;
		assertEquals("file:///android_asset/item_payment.html", shadowOf(page).getLastLoadedUrl());
		assertSame(a, shadowOf(page).getJavascriptInterface("activity_api"));
		recordPage(a).onPageFinished(page, "file:///android_asset/item_payment.html");
		// The quotes in the name and the line break in the text reach the page escaped inside
		// string literals, and the numbers arrive as quoted strings.
		assertEquals(Arrays.asList(
				"javascript: setItem(\"剣 \\\"極\\\"\", \"300\",\"2\",\"一行目\\n二行目\",\"" + IMG + "\");",
				"javascript: setUserCoin(\"10\");",
				"javascript: updateUi();"), pageCalls);
	}

	@Test
	public void cancelAndBackKeyGoBackInTheGame() {
		ItemPaymentActivity a = open();
		a.jsCancel();
		ItemPaymentActivity b = open();
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Each result is fed back to MainActivity, which answers it by loading history.back() into
		// the game's WebView.
		for (Activity x : new Activity[] {a, b}) {
			assertTrue(x.isFinishing());
			// Resets the last loaded URL so each iteration proves its own history.back().
			AppState.webView.loadUrl("about:blank");
			shadowOf(main).receiveResult(started.intent, shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
			assertEquals("javascript:history.back();", mainUrl());
		}
	}

	@Test
	public void boughtCoinsReachThePage() {
		ItemPaymentActivity a = open();
		a.jsBuyCoin();
		ShadowActivity.IntentForResult shop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PaymentActivity.class.getName(), shop.intent.getComponent().getClassName());
		assertEquals(PaymentActivity.REQUEST_CODE, shop.requestCode);
		// Recording starts only now, so pageCalls holds just the calls caused by the shop's
		// result.
		recordPage(a);
		shadowOf(a).receiveResult(shop.intent, Activity.RESULT_OK, new Intent().putExtra("add_coin", 100));
		// The 10 coins held plus 100 from add_coin give 110, followed by a UI refresh.
		assertEquals(Arrays.asList("javascript: setUserCoin(\"110\");", "javascript: updateUi();"), pageCalls);
	}

	@Test
	public void confirmRecordsThePaymentAndLoadsTheEndpoint() throws Exception {
		ItemPaymentActivity a = open();
		// the page calls it on the WebView's bridge thread
		Thread bridge = new Thread(a::jsConfirm);
		bridge.start();
		bridge.join();
		runUntil(a::isFinishing);
		assertEquals(ENDPOINT, mainUrl());
		// The server log shows the payment arrived under this test's id.
		assertTrue(StandInServer.log.contains("item payment " + payId + " recorded"));
	}

	@Test
	public void theCallbackGetsTheStatusOfTheRequest() {
		Map<?, ?>[] result = new Map<?, ?>[1];
		new HttpGetTask("http://localhost:8765/api/rest/payment/item/callback?payment_id=" + payId, m -> {
			result[0] = m;
			return null;
		}).execute();
		// The one-element array lets the lambda hand the map out; runUntil waits until it is set.
		runUntil(() -> result[0] != null);
		assertEquals("200", result[0].get("status"));
	}
}
