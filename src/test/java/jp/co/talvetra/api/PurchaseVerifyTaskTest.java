/*
 * Checks that PurchaseVerifyTask gets RESULT_FAILED from StandInServer when either secretKey or
 * signKey in AppSettings is wrong, and that no coins are credited. verify runs the task on one
 * receipt and polls its callback, idling the main looper between polls.
 */
package jp.co.talvetra.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.talvetra.core.AppSettings;
import jp.co.talvetra.core.AppState;
import jp.co.talvetra.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifyTaskTest {
	private StandInServer.User user;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppState.mainActivity = activity;
		user = StandInServer.newUser(0);
		AppState.serverSyncToken = StandInServer.newToken(16);
		StandInServer.sessions.put(AppState.serverSyncToken, user.id);
	}

	private static int verify(String receipt) throws InterruptedException {
		// -1 means no result yet; the array lets the callback lambda write retCode.
		final int[] code = {-1};
		new PurchaseVerifyTask(m -> {
			code[0] = (Integer) m.get("retCode");
			return null;
		}).execute(receipt);
		// At most 400 × 50 ms = 20 s; if the time runs out, verify returns -1 and the assertion
		// fails.
		for (int i = 0; i < 400 && code[0] < 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return code[0];
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void wrongSecretOrSignKeyIsRefused() throws Exception {
		for (String key : new String[] {"secretKey", "signKey"}) {
			// Settings are rebuilt each round so only one key is wrong at a time.
			AppState.settings = new AppSettings(AppState.mainActivity);
			Field f = AppSettings.class.getDeclaredField(key);
			f.setAccessible(true);
			f.set(AppState.settings, "wrong");
			assertEquals(key, PurchaseVerifyTask.RESULT_FAILED, verify("{\"orderId\":\"GPA." + StandInServer.newToken(8)
					+ "\",\"packageName\":\"jp.co.talvetra\",\"productId\":\"talvetra.coin100\",\"purchaseTime\":\"0\",\"purchaseState\":0,\"purchaseToken\":\"t\"}"));
		}
		assertEquals(0, user.coins);
	}
}
