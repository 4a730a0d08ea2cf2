/*
 * Checks which device id GrandDevice returns for each type setting in the tracking preferences,
 * and when it hashes that id. setUp clears those preferences and gives Robolectric a fixed Android
 * id and Wi-Fi MAC address, while no telephony device id is set. idOfType writes the type and
 * turns hashing off, so it returns raw ids.
 */
package jp.telvadex.tracking.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.entity.DeviceID;
import jp.telvadex.tracking.android.utils.GrandDevice.DeviceId;

// Expected hashes from Python's hashlib.
@RunWith(RobolectricTestRunner.class)
public class GrandDeviceTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		MetaDataProxy.getPreferences(context).edit().clear().commit();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private String idOfType(String type) {
		MetaDataProxy.putString(context, MetaData.deviceId, type);
		MetaDataProxy.putBoolean(context, MetaData.hash, false);
		return GrandDevice.getId(context);
	}

	@Test
	public void idFollowsTheTypeSetting() {
		// After the clear the type defaults to IMEI, and with no telephony id set the IMEI is
		// fifteen zeros; an unknown type falls back to the same.
		assertEquals(DeviceId.imei, GrandDevice.getDeviceIdType(context));
		assertEquals("000000000000000", idOfType("IMEI"));
		assertEquals("000000000000000", idOfType("unknown"));
		assertEquals("9774d56d682e549c", idOfType("AndroidID"));
		assertEquals("00:11:22:33:44:55", idOfType("macAddress"));
		assertEquals("dc65c1338865eb1dd851d97295d29de90cfd4756", idOfType("odin"));
	}

	@Test
	public void imeiComesFromTelephonyUnlessItIsZero() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		// The lower-case "imei" selects the same type as "IMEI" above, and a device id of "0" is
		// treated like none.
		assertEquals("356938035643809", idOfType("imei"));
		shadowOf(tm).setDeviceId("0");
		assertEquals("000000000000000", idOfType("imei"));
	}

	@Test
	public void uuidIsMadeOnceAndKeptInPreferences() {
		String uuid = idOfType("uuid");
		assertNotNull(uuid);
		assertEquals(uuid, MetaDataProxy.getPreferences(context).getString("uuid", null));
		assertEquals(uuid, GrandDevice.getIdAsRaw(context, DeviceId.uuid));
	}

	@Test
	public void idsAreMd5HashedUnlessHashIsOff() {
		MetaDataProxy.putString(context, MetaData.deviceId, "androidId");
		// No hash setting is written, so after the clear hashing is on and getId returns the
		// 32-digit hex form; "androidId" selects the same type as "AndroidID".
		assertEquals("cf95dc53f383f9a836fd749f3ef439cd", GrandDevice.getId(context));
		DeviceID all = GrandDevice.getAllId(context, true);
		// This is the same MD5 of fifteen zeros that CryptoTest expects.
		assertEquals("5284047f4ffb4e04824a2fd1d1f0cd62", all.getImei());
		assertEquals("4a7074688ea4a32cd257f7c672d56365", all.getMacAddress());
		assertEquals("402418b6ef9208898442dcf1f5fb87af", all.getOdin());
		// The one-argument getAllId leaves the Android id unhashed.
		assertEquals("9774d56d682e549c", GrandDevice.getAllId(context).getAndroidId());
	}
}
