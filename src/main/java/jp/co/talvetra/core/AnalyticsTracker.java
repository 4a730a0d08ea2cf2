/*
 * Static wrappers around an external tracking library. Some methods store string values into its
 * static fields `d.r` and `d.q` through put calls. The rest call start() on a new `k` built from
 * an int, an Intent, a string, a `j` value object, or nothing. The two methods that take a Context
 * first call `a.a` with it, the app id and the app key, and only then start their `k`. Only
 * sendCustomEvent and putParameter are public.
 */
package jp.co.talvetra.core;

import android.content.Context;
import android.content.Intent;

public class AnalyticsTracker {
	ResourceDownloader downloader;
	ProgressTracker progressTracker;
	AppSettings settings;
	private DesCipher desCipher;
	/**
	 * These are key names only, and several share the same text: keyCurrentByte, keyCurrentByteAlt
	 * and keyCurrentByteCopy all hold "currentByte", which is also the key DesCipher puts in its
	 * progress map.
	 */
	private static String keyCurrentByte = "currentByte";
	private static String keyTotalByte = "totalByte";
	private static String keyCurrentFileCount = "currentFileCount";
	private static String keyTotalFileCount = "totalFileCount";
	private static String keyCurrentByteAlt = "currentByte";
	private static String keyTotalByteAlt = "totalByte";
	private static String keyCurrentByteCopy = "currentByte";
	private static String uuidKey = "uuid";
	private static String clientIdKey = "client_id";
	private static String blankValue = "";
	private static String blankValueAlt = "";
	private static String gradeKey = "grade";
	private static String seVolumeKey = "se_volume";
	private static String seVolumeHistoryKey = "se_volume_history";
	private static String bgmVolumeKey = "bgm_volume";
	private static String bgmVolumeHistoryKey = "bgm_volume_history";
	private static String receiptKey = "receipt";
	private static String signatureKey = "signature";
	private static String ageYearKey = "age_year";
	private static String ageMonthKey = "age_month";
	private static String uniqueIdKey = "unique_id";
	private static String gcmRegisteredIdKey = "gcm_registered_id";
	private static String gcmAppVersionKey = "gcm_app_version";
	private static String pushNotificationStatusKey = "push_notification_status";
	private static String pushNotificationTitleKey = "push_notification_title";
	private static String pushNotificationDescriptionKey = "push_notification_description";
	private static String currentFileCountAlt = "currentFileCount";
	private static String totalFileCountAlt = "totalFileCount";

	private AnalyticsTracker(final ResourceDownloader downloader) {
	}

	private AnalyticsTracker(final ProgressTracker progressTracker) {
	}

	private AnalyticsTracker(final DesCipher desCipher) {
	}

	private AnalyticsTracker(final AppSettings settings) {
	}

	public AnalyticsTracker() {
	}

	private static void enableApplicationTracking() {
		// Always writes the string "0" under "application_tracking_enabled", since the method
		// takes no argument to choose another value.
		it.partytrack.sdk.a.d.r.put("application_tracking_enabled", "0");
	}

	private static void startWorker(int type) {
		new it.partytrack.sdk.a.k(type).start();
	}

	public static void sendCustomEvent(Context context, int appId, String appKey) {
		it.partytrack.sdk.a.a.a(context, appId, appKey);
		new it.partytrack.sdk.a.k().start();
	}

	private static void sendIntentEvent(Context context, int appId, String appKey, Intent intent) {
		it.partytrack.sdk.a.a.a(context, appId, appKey);
		new it.partytrack.sdk.a.k(intent).start();
	}

	private static void startNamedWorker(String referrerString) {
		new it.partytrack.sdk.a.k(referrerString).start();
	}

	private static void sendValueEvent(String itemName, float price, String currency, int itemId) {
		// Packs the item name, price, currency and item id into one `j`, so a single `k` carries
		// the whole value event.
		new it.partytrack.sdk.a.k(new it.partytrack.sdk.a.j(itemName, price, currency, itemId)).start();
	}

	public static void putParameter(String key, String value) {
		// putParameter and putPrivateParameter run the same put into `d.r` and differ only in
		// visibility.
		it.partytrack.sdk.a.d.r.put(key, value);
	}

	private static void setAdvertiserTracking(String advertiserId, boolean trackingFlag) {
		it.partytrack.sdk.a.d.q.put("advertiser_id", advertiserId);
		// The flag maps inversely: trackingFlag true stores "0" and false stores "1". The
		// advertiser id goes to `d.q` rather than `d.r`.
		String trackingValue = trackingFlag ? "0" : "1";
		it.partytrack.sdk.a.d.r.put("advertiser_tracking_enabled", trackingValue);
	}

	private static void setTrackingEnabled(boolean flag) {
		it.partytrack.sdk.a.d.n = flag;
	}

	private static void putPrivateParameter(String key, String value) {
		it.partytrack.sdk.a.d.r.put(key, value);
	}
}
