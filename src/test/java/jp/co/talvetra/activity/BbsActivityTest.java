/*
 * Robolectric test of the board screen. It checks that the WebView starts on the bundled bbs.html,
 * and that a back key press goes back inside the WebView while it has history but finishes the
 * activity once it has none. It also checks that the page's exitBbs call through the "page"
 * JavaScript interface closes a new instance. tearDown waits for background tasks so none spill
 * into the next test.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.co.talvetra.api.StartDriver;
import jp.co.talvetra.bbs.BbsManager;

@RunWith(RobolectricTestRunner.class)
public class BbsActivityTest {

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void showsTheBoardPageBacksInItAndExitCloses() {
		BbsActivity a = Robolectric.buildActivity(BbsActivity.class).setup().get();
		WebView web = a.findViewById(a.getResources().getIdentifier("webView1", "id", a.getPackageName()));
		ShadowWebView shadow = shadowOf(web);
		assertEquals("file:///android_asset/bbs.html", shadow.getLastLoadedUrl());
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		shadow.setCanGoBack(true);
		a.dispatchKeyEvent(down);
		a.dispatchKeyEvent(up);
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(a.isFinishing());
		shadow.setCanGoBack(false);
		a.dispatchKeyEvent(down);
		a.dispatchKeyEvent(up);
		// Still 1: with no history the back key finishes the activity instead of calling goBack.
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(a.isFinishing());

		// A new instance, since the first one is already finishing.
		a = Robolectric.buildActivity(BbsActivity.class).setup().get();
		web = a.findViewById(a.getResources().getIdentifier("webView1", "id", a.getPackageName()));
		((BbsManager) shadowOf(web).getJavascriptInterface("page")).exitBbs();
		assertTrue(a.isFinishing());
	}
}
