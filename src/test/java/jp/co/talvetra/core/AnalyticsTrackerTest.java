/*
 * Checks that AnalyticsTracker.putParameter and sendCustomEvent pass their values to the SDK,
 * reading the results from fields of the classes a and d. setUp clears d before each test so
 * values from an earlier test don't count. sendCustomEvent's entries appear later, so the test
 * polls for up to 250 × 20 ms, five seconds in all, until two are recorded.
 */
package jp.co.talvetra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.partytrack.sdk.a.a;
import it.partytrack.sdk.a.d;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	@Before
	public void setUp() {
		d.clear();
	}

	@Test
	public void putParameterGoesIntoTheParameterMap() {
		AnalyticsTracker.putParameter("user_grade", "2");
		assertEquals("2", d.r.get("user_grade"));
	}

	@Test
	public void sendCustomEventStartsTheEventWithItsIdAndType() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AnalyticsTracker.sendCustomEvent(context, 30, "tutorial_end");
		// The numeric id, the event name and the context passed to sendCustomEvent must arrive
		// unchanged.
		assertEquals(30, a.appId);
		assertEquals("tutorial_end", a.appKey);
		assertEquals(context, a.context);
		for (int i = 0; i < 250 && d.events().size() < 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(2, d.events().size());
		// The first entry starts with "start:" and the second is exactly "launch".
		assertTrue(d.events().get(0).startsWith("start:"));
		assertEquals("launch", d.events().get(1));
	}
}
