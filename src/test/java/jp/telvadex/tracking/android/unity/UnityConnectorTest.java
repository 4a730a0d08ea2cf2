/*
 * Drives UnityConnector's static calls as a Unity game would and checks what reaches
 * GrandConnector, whose recorded calls the test reads as strings of the form name[args]
 * code=accessCode. setUp clears the tracking preferences and the recorded calls, so each test sees
 * only its own. The tests also check the device id that init makes or reads, and the access code
 * that getBrowserUrl stores.
 */
package jp.telvadex.tracking.android.unity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

@RunWith(RobolectricTestRunner.class)
public class UnityConnectorTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		MetaDataProxy.getPreferences(activity).edit().clear().commit();
		GrandConnector.clearCalls();
	}

	private static List<String> calls() {
		List<String> list = new ArrayList<String>();
		for (GrandConnector.Call call : GrandConnector.getCalls()) {
			list.add(call.toString());
		}
		return list;
	}

	/** The calls of the README's "Unity tracking example". */
	@Test
	public void unityGameCalls() throws Exception {
		UnityConnector.init(activity, "uuid", "false");
		String deviceId = UnityConnector.getDeviceId(activity);
		assertEquals(deviceId, MetaDataProxy.getPreferences(activity).getString("uuid", null));
		// 36 characters is the hyphenated UUID form, left unhashed since init was given "false".
		assertEquals(36, deviceId.length());
		UnityConnector.event(activity, "AC01", "tutorial_end");
		UnityConnector.track(activity, "AC02", "sys1");
		// track may reach GrandConnector after this line, so this waits up to 250 rounds of 20 ms
		// for it; one track call records openBrowser and then track under the same code.
		for (int i = 0; i < 250 && !calls().toString().contains("track"); i++) {
			Thread.sleep(20);
		}
		assertEquals("[event[tutorial_end, null] code=AC01, openBrowser[null, " + activity.getPackageName()
				+ "] code=AC02, track[" + activity.getPackageName() + "] code=AC02]", calls().toString());
	}

	@Test
	public void hashedDeviceIdIsMd5OfTheId() {
		MetaDataProxy.getPreferences(activity).edit().putString("uuid", "123e4567-e89b-12d3-a456-426614174000").commit();
		// The id is stored before init, so init keeps it instead of making one, and "true" makes
		// getDeviceId return its MD5.
		UnityConnector.init(activity, "uuid", "true");
		// md5 by Python's hashlib
		assertEquals("3b32b2dc26c45b3a34a56515df7c216c", UnityConnector.getDeviceId(activity));
	}

	@Test
	public void eventValueAndCoursesReachTheConnectorWithTheirAccessCode() {
		UnityConnector.event(activity, "AC1", "buy", "120");
		UnityConnector.addCourse(activity, "AC2", "c1", "Course 1");
		UnityConnector.changeCourse(activity, "AC3", "c2", "Course 2");
		UnityConnector.removeCourse(activity, "AC4", "c1", "Course 1");
		assertEquals("[event[buy, 120] code=AC1, addCourse[c1, Course 1] code=AC2, changeCourse[c2, Course 2] code=AC3,"
				+ " removeCourse[c1, Course 1] code=AC4]", calls().toString());
	}

	@Test
	public void getBrowserUrlStoresTheAccessCode() {
		assertEquals("about:blank", UnityConnector.getBrowserUrl(activity, "AC5"));
		assertEquals("AC5", MetaDataProxy.getString(activity, MetaData.AccessCode));
		assertEquals("[getBrowserUrl[null] code=AC5]", calls().toString());
	}
}
