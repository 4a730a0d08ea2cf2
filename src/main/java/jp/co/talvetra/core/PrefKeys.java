/*
 * Names, as private static strings, the SharedPreferences keys under which AppSettings keeps user
 * state; each value equals a literal key AppSettings reads and writes. mail_address, access_token
 * and zac_token have no entry here. Its only constructor is private and ignores its argument, so
 * no code outside the class can create an instance.
 */
package jp.co.talvetra.core;

public final class PrefKeys {
	private static String userKey = "u";
	private static String passwordKey = "p";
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

	private AppSettings settings;
	
	private PrefKeys(AppSettings settings) {
		
	}

}
