/*
 * Collects device identifiers (IMEI, an app-local UUID, the Android ID, the Wi-Fi MAC address, and
 * ODIN as the SHA hex of that MAC) and returns them raw or MD5-hashed. getId reads the ID type
 * from MetaData.deviceId and the hash flag from MetaData.hash, then dispatches through getIdAsRaw.
 * getAllId fills a DeviceID with every identifier at once. The UUID is generated once and kept in
 * MetaDataProxy's shared preferences. Reading the MAC can switch Wi-Fi on temporarily and block
 * the calling thread for tens of seconds.
 */
package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.entity.DeviceID;

/**
 * デバイス関連の情報を管理するクラスです。
 * 
 *
 */
public final class GrandDevice {

    /**
     * デバイスIdの種別を定義する列挙型です。
     */
    public enum DeviceId {
        all("All"),
        imei("IMEI"),
        uuid("UUID"),
        androidId("AndroidID"),
        macAddress("MacAddress"),
        odin("ODIN");

        /**
         * getDeviceIdType compares stored values with the constant name ignoring case, so both
         * "androidId" and the label "AndroidID" select the same type.
         */
        private String text = null;

        /**
         * Private Constructor
         */
        private DeviceId(String id) {
            this.text = id;
        }

        /**
         * 表示名を取得します。
         * 
         * @return 表示名
         */
        public final String getText() {
            return text;
        }
    }

    /**
     * Private Constructor
     */
    private GrandDevice() {
    }

    /**
     * デバイスIDをすべて取得します。
     * 暗号化は行いません。
     * @param appContext コンテキスト
     * @return デバイスID
     */
    public static DeviceID getAllId(Context appContext) {

        return GrandDevice.getAllId(appContext, false);
    }

    /**
     * デバイスIDをすべて取得します。
     * 
     * @param appContext コンテキスト
     * @param isHash    暗号化するか否か。
     * @return デバイスID
     */
    public static DeviceID getAllId(Context appContext, boolean isHash) {
        DeviceID id = new DeviceID();
        if (isHash) {
            // Each value is hashed on its own, and Crypto.encryptMd5 turns a null or empty ID,
            // such as a missing MAC address, into null. ODIN is already SHA hex, so here it is
            // hashed a second time.
            id.setImei(Crypto.encryptMd5(getImei(appContext)));
            id.setUuid(Crypto.encryptMd5(getUuid(appContext)));
            id.setMacAddress(Crypto.encryptMd5(getMacAddress(appContext)));
            id.setAndroidId(Crypto.encryptMd5(getAndroidId(appContext)));
            id.setOdin(Crypto.encryptMd5(getOdin(appContext)));
        } else {
            id.setImei(getImei(appContext));
            id.setUuid(getUuid(appContext));
            id.setMacAddress(getMacAddress(appContext));
            id.setAndroidId(getAndroidId(appContext));
            id.setOdin(getOdin(appContext));
        }

        return id;
    }

    /**
     * Android IDを取得します。
     * @param appContext アプリのコンテキスト
     * @return デバイスID
     */
    private static String getAndroidId(Context appContext) {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * デバイスIDの種別を取得します。
     * 
     * @param appContext
     *            アプリケーションコンテキスト
     * @return デバイスIDの種別
     */
    public static DeviceId getDeviceIdType(Context appContext) {
        String id = MetaDataProxy.getString(appContext, MetaData.deviceId);
        DeviceId deviceId = null;

        // A missing value and any unrecognized text both end up as imei. The imei constant is
        // never matched by name, because the final else branch already covers it.
        if (id == null) {
            // 指定されていない場合は、IMEIを用います。
            deviceId = DeviceId.imei;
        } else if (DeviceId.uuid.name().equalsIgnoreCase(id)) {
            deviceId = DeviceId.uuid;
        } else if (DeviceId.androidId.name().equalsIgnoreCase(id)) {
            deviceId = DeviceId.androidId;
        } else if (DeviceId.macAddress.name().equalsIgnoreCase(id)) {
            deviceId = DeviceId.macAddress;
        } else if (DeviceId.odin.name().equalsIgnoreCase(id)) {
            deviceId = DeviceId.odin;
        } else if (DeviceId.all.name().equalsIgnoreCase(id)) {
            deviceId = DeviceId.all;
        } else {
            deviceId = DeviceId.imei;
        }

        return deviceId;
    }

    /**
     * デバイスIDを取得します。
     * 
     * @param appContext
     *            アプリケーションコンテキスト
     * @return デバイスID
     */
    public static String getId(Context appContext) {
        DeviceId deviceId = getDeviceIdType(appContext);
        return getId(appContext, deviceId);
    }

    /**
     * デバイスIDを取得します。
     * 
     * @param appContext
     *            アプリケーションコンテキスト
     * @param id
     *            デバイスIDの種別
     * @return デバイスID
     */
    public static String getId(Context appContext, DeviceId id) {
        // The raw value is fetched in both branches, and hashing applies MD5 to it. Because isHash
        // defaults to true, IDs are hashed unless hashing was explicitly stored as false.
        return isHash(appContext) ? Crypto.encryptMd5(getIdAsRaw(appContext, id)) : getIdAsRaw(appContext, id);
    }

    /**
     * デバイスIDを取得します。
     * 暗号化されていない(rawな)IDを取得します。
     * 
     * @param appContext
     *            アプリケーションコンテキスト
     * @param id
     *            デバイスIDの種別
     * @return デバイスID
     */
    public static String getIdAsRaw(Context appContext, DeviceId id) {
        // all has no single value of its own here and resolves to the IMEI, as do null and any
        // unmatched type.
        return DeviceId.imei.equals(id) ? getImei(appContext) :
                DeviceId.all.equals(id) ? getImei(appContext) :
                    DeviceId.uuid.equals(id) ? getUuid(appContext) :
                        DeviceId.androidId.equals(id) ? getAndroidId(appContext) :
                            DeviceId.macAddress.equals(id) ? getMacAddress(appContext) :
                                DeviceId.odin.equals(id) ? getOdin(appContext) :
                                getImei(appContext);
    }

    /**
     * deviceIdを取得します。
     * @param appContext アプリのコンテキスト
     * @return IMEI
     */
    private static String getImei(Context appContext) {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm != null ? (tm.getDeviceId()) : null;
        // A missing TelephonyManager, a null or empty ID, "0", and the all-zero ID all become the
        // same 15-zero string, so this method never returns null.
        if (deviceId == null || deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0")) {
            deviceId = "000000000000000";
        }
        return deviceId;
    }

    /**
     * MacAddressを取得します。
     * @param appContext アプリのコンテキスト
     * @return MacAddress
     */
    private static String getMacAddress(Context appContext) {
        String mac = null;
        WifiManager wifiMgr = null;
        boolean wifiEnable = true;

        try {
            wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
            // Only when the first read gives null is Wi-Fi switched on, if it was off. It is then
            // polled up to 10 times with 2-second pauses, about 20 seconds at most.
            if (mac == null) {
                // 取得失敗したときはOnにして再取得を試行
                wifiEnable = wifiMgr.isWifiEnabled();
                if (!wifiEnable) {
                    wifiMgr.setWifiEnabled(true);
                }

                for (int i = 0; i < 10; i++) {
                    if (mac != null) {
                        break;
                    }
                    mac = wifiMgr.getConnectionInfo().getMacAddress();
                    if (mac == null) {
                        Thread.sleep(2000);
                    }
                }

                // If this method switched Wi-Fi on, it switches it back off after a further
                // 10-second wait, even when the MAC was found early.
                if (!wifiEnable) {
                    Thread.sleep(10000);
                    wifiMgr.setWifiEnabled(false);
                }
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag, switches Wi-Fi back off if this method enabled it, and
            // returns null instead of any value read so far.
            Thread.currentThread().interrupt();
            if (!wifiEnable) {
                wifiMgr.setWifiEnabled(false);
            }
            Logger.error(Service.name.getText(), "割り込みが発生しました", e);
            return null;
        }

        return mac;
    }

    /**
     * ODINを取得します。
     * @param appContext アプリのコンテキスト
     * @return ODIN
     */
    private static String getOdin(Context appContext) {
        // A null MAC address gives null, because encryptSha returns null for null input.
        return Crypto.encryptSha(getMacAddress(appContext));
    }

    /**
     * UUIDを取得します。
     * この実装では、アプリ固有のUUIDとなります。
     * @param appContext アプリのコンテキスト
     * @return UUID
     */
    private static String getUuid(Context appContext) {

        SharedPreferences pref = MetaDataProxy.getPreferences(appContext);
        String uuid = pref.getString(DeviceId.uuid.name(), null);
        if (uuid == null) {
            UUID temp = UUID.randomUUID();
            uuid = temp.toString();

            // commit writes synchronously, so later calls and later process runs return the same
            // UUID until the preferences are cleared.
            pref.edit().putString(DeviceId.uuid.name(), uuid).commit();
        }

        return uuid;
    }

    /**
     * ハッシュ処理を行う設定です。
     * 
     * @param appContext
     *            アプリケーションコンテキスト
     * @return ハッシュ処理の有無
     */
    public static boolean isHash(Context appContext) {
        return MetaDataProxy.getBoolean(appContext, MetaData.hash, true);
    }

}
