/*
 * Builds one settings object per activity from two sources: the setting.xml asset, parsed once in
 * the constructor into read-only fields such as game, server and resource URLs, purchase keys and
 * menu layouts, and the default SharedPreferences, which hold per-user state such as credentials,
 * volumes, age and push-notification status. The constructor runs these in order: it reads and
 * parses the asset, then loads preferences. It throws if the asset can't be read or parsed, or if
 * the game id, game URL or server URL fail the emptiness check. Setters change memory only;
 * savePreferences writes the preference-backed fields back in one commit, and reloadPreferences
 * reads them again with the same keys and defaults.
 */
package jp.co.talvetra.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import jp.co.talvetra.util.StringUtils;

public final class AppSettings {
	
	/**
	 * Supplies both the asset manager and the default SharedPreferences, so it must be non-null
	 * before the constructor does anything.
	 */
	private Activity activity = null;
	private String gameId = "";
	private String purchaseKey = "";
	private static String platform = "Android";
	private static final String settingFileName = "setting.xml";
	/**
	 * Not read from XML or preferences; only setAppKey changes it, and savePreferences doesn't
	 * write it, so a set value lasts only as long as this object.
	 */
	private String appKey = "YOUR_APP_KEY";
	private int grade = 0;
	private String userName = "";
	private String password = "";

	private int bgmVolume = 100;
	private int seVolume = 100;
	
	/**
	 * Stored and saved under their own keys next to the live volumes; nothing in this class
	 * derives one pair from the other.
	 */
	private int bgmVolumeHistory = 100;
	private int seVolumeHistory = 100;
	
	/**
	 * isAdult subtracts these from the current year and 1-based month; both start at 0 until
	 * preferences or the setters change them.
	 */
	private int ageYear = 0;
	private int ageMonth = 0;

	private String settingUrl = "";
	private boolean settingNative = true;

	private String receipt = "";
	private String signature = "";
	
	private String uniqueId = "";
	
	private String gameSessionKey = "";

	private String mailAddress = "";
	private String accessToken = "";
	private String zacToken = "";
	private String accountInfo = "";
	private String contentPath = "";
	private String desKey = "";
	private String secretKey = "";
	private String signKey = "";

	private boolean bottomMenuEnabled = false;
	private boolean bottomMenuBattleEnabled = false;
	private String bottomMenuImageFile = "";
	private String bottomMenuBattleImageFile = "";
	private boolean topMenuEnabled = false;
	private boolean topMenuBattleEnabled = false;
	private String topMenuImageFile = "";
	private String topMenuBattleImageFile = "";
	/**
	 * Filled from the action elements keyed by their no attribute; a repeated no replaces the
	 * earlier URL for that key.
	 */
	private HashMap<String, String> bottomMenuActions = new HashMap<String, String>();
	private HashMap<String, String> bottomMenuBattleActions = new HashMap<String, String>();
	private HashMap<String, String> topMenuActions = new HashMap<String, String>();
	private HashMap<String, String> topMenuBattleActions = new HashMap<String, String>();
	/**
	 * Collects the match attribute of every menu-hide-url element in document order, duplicates
	 * included.
	 */
	private List<String> menuHideUrls = new ArrayList<String>();

	private boolean settingVisible = false;
	
	private String gcmSenderId = "";
	private String gcmRegisteredId = "";
	private int gcmAppVersion = 0;
	
	private int pushNotificationStatus = 0;
	private String pushNotificationTitle = "";
	private String pushNotificationDescription = "";
	
	/**
	 * parseSettingXml returns false only when the required values fail the check, while read and
	 * parse errors already throw RuntimeException, so either way a bad asset stops construction
	 * before any preference is read.
	 */
	public AppSettings(Activity activity) {
		this.activity = activity;

		boolean parseSuccess = parseSettingXml(readSettingXml());
		if(!parseSuccess) {
			throw new RuntimeException("XMLのロードに失敗しました");
		}
		
		//// 設定を読み込み
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		// Each key and default here must match reloadPreferences and savePreferences, or a value
		// would load differently on reload or be lost on save.
		userName = prefs.getString("u", "");
		password = prefs.getString("p", "");
		grade = prefs.getInt("grade", 0);
		bgmVolume = prefs.getInt("bgm_volume", 100);
		bgmVolumeHistory = prefs.getInt("bgm_volume_history", 100);
		seVolume = prefs.getInt("se_volume", 100);
		seVolumeHistory = prefs.getInt("se_volume_history", 100);
		receipt = prefs.getString("receipt", "");
		signature = prefs.getString("signature", "");
		ageYear = prefs.getInt("age_year", 0);
		ageMonth = prefs.getInt("age_month", 0);

		uniqueId = prefs.getString("unique_id", "");
		mailAddress = prefs.getString("mail_address", "");
		accessToken = prefs.getString("access_token", "");
		zacToken = prefs.getString("zac_token", "");
		
		gcmRegisteredId = prefs.getString("gcm_registered_id", "");
		gcmAppVersion = prefs.getInt("gcm_app_version", 0);
		
		// A missing key yields 1, not the field's initial 0, so a fresh install reports status 1.
		pushNotificationStatus = prefs.getInt("push_notification_status", 1);
		pushNotificationTitle = prefs.getString("push_notification_title", "");
		pushNotificationDescription = prefs.getString("push_notification_description", "");
		
		String loadMessage = "load uniqueId: " + uniqueId;
	}
	
	public final String getUserName() {
		return userName;
	}

	public final String getPassword() {
		return password;
	}

	public final String getReceipt() {
		return receipt;
	}

	public final String getSignature() {
		return signature;
	}
	
	public final String getGcmRegisteredId() {
		return gcmRegisteredId;
	}
	
	public final int getGcmAppVersion() {
		return gcmAppVersion;
	}
	
	public final String getGcmSenderId() {
		return gcmSenderId;
	}
	
	public final int getPushNotificationStatus() {
		return pushNotificationStatus;
	}
	
	/**
	 * Writes the same keys the constructor reads; commit writes synchronously and returns whether
	 * it succeeded, a result ignored here. XML-derived fields, appKey and accountInfo are not
	 * written.
	 */
	public final void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("u", userName);
		editor.putString("p", password);
		editor.putInt("grade", grade);
		editor.putInt("bgm_volume", bgmVolume);
		editor.putInt("se_volume", seVolume);
		editor.putInt("bgm_volume_history", bgmVolumeHistory);
		editor.putInt("se_volume_history", seVolumeHistory);
		editor.putString("receipt", receipt);
		editor.putString("signature", signature);
		editor.putInt("age_year", ageYear);
		editor.putInt("age_month", ageMonth);
		editor.putString("unique_id", uniqueId);
		editor.putString("mail_address", mailAddress);
		editor.putString("access_token", accessToken);
		editor.putString("zac_token", zacToken);

		editor.putString("gcm_registered_id", gcmRegisteredId);
		editor.putInt("gcm_app_version", gcmAppVersion);
		
		editor.putInt("push_notification_status", pushNotificationStatus);
		editor.putString("push_notification_title", pushNotificationTitle);
		editor.putString("push_notification_description", pushNotificationDescription);
		editor.commit();
	}
	
	private boolean isBottomMenuEnabled() {
		return bottomMenuEnabled;
	}
	
	private boolean isBottomMenuBattleEnabled() {
		return bottomMenuBattleEnabled;
	}
	
	private boolean isTopMenuEnabled() {
		return topMenuEnabled;
	}
	
	private boolean isTopMenuBattleEnabled() {
		return topMenuBattleEnabled;
	}

	private HashMap<String, String> getTopMenuBattleActions() {
		return topMenuBattleActions;
	}

	private String getPushNotificationTitle() {
		return pushNotificationTitle;
	}
	
	private String getPushNotificationDescription() {
		return pushNotificationDescription;
	}
	
	/**
	 * Overwrites every preference-backed field from storage, so any setter change not yet saved
	 * with savePreferences is lost.
	 */
	private void reloadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		userName = prefs.getString("u", "");
		password = prefs.getString("p", "");
		grade = prefs.getInt("grade", 0);
		bgmVolume = prefs.getInt("bgm_volume", 100);
		bgmVolumeHistory = prefs.getInt("bgm_volume_history", 100);
		seVolume = prefs.getInt("se_volume", 100);
		seVolumeHistory = prefs.getInt("se_volume_history", 100);
		receipt = prefs.getString("receipt", "");
		signature = prefs.getString("signature", "");
		ageYear = prefs.getInt("age_year", 0);
		ageMonth = prefs.getInt("age_month", 0);
		uniqueId = prefs.getString("unique_id", "");
		mailAddress = prefs.getString("mail_address", "");
		accessToken = prefs.getString("access_token", "");
		zacToken = prefs.getString("zac_token", "");
		
		gcmRegisteredId = prefs.getString("gcm_registered_id", "");
		gcmAppVersion = prefs.getInt("gcm_app_version", 0);
		
		pushNotificationStatus = prefs.getInt("push_notification_status", 1);
		pushNotificationTitle = prefs.getString("push_notification_title", "");
		pushNotificationDescription = prefs.getString("push_notification_description", "");
		
		String loadMessage = "load uniqueId: " + uniqueId;
	}
	
	/**
	 * Reads the asset line by line and rejoins the lines with "\n", so CR LF endings become "\n"
	 * and the last line also gets one; an empty asset gives "". The reader uses the platform
	 * default charset, and try-with-resources closes both streams.
	 */
	private String readSettingXml() {
		String settingXmlString = "";
		AssetManager assetManager = activity.getResources().getAssets();
		try (InputStream settingXml = assetManager.open(settingFileName);
				BufferedReader br = new BufferedReader(new InputStreamReader(settingXml))) {
			
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			settingXmlString = sb.toString();
			
		} catch (IOException e) {
			// The IOException is not attached as a cause, so only this message reaches the caller.
			throw new RuntimeException("SettingXml Create Failed");
		}
		return settingXmlString;
	}
	
	private void setPushNotificationTitle(String title) {
		this.pushNotificationTitle = title;
	}
	
	private void setPushNotificationDescription(String description) {
		this.pushNotificationDescription = description;
	}
	
	/**
	 * Walks the pull-parser events once and acts only on start tags that carry at least one
	 * attribute, so an element with no attributes leaves the defaults in place. getAttributeValue
	 * returns null for a missing attribute, so a present element without one of its attributes
	 * sets that field to null rather than keeping "".
	 */
	private boolean parseSettingXml(String settingXmlString) {
		boolean isSuccess = true;
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(settingXmlString));
		} catch (XmlPullParserException e) {
			throw new RuntimeException("XMLパースエラー");
		}
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					return isSuccess;
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (parser.getAttributeCount() > 0) {
						// The first six names are matched case-sensitively; the later ones compare
						// the lowercased tag name with a lowercase literal, so for example
						// Top-Menu also matches top-menu.
						if (nodeName.equals("game")) {
							gameId = parser.getAttributeValue(null, "id");
							gameUrl = parser.getAttributeValue(null, "url");
						} else if (nodeName.equals("server")) {
							serverUrl = parser.getAttributeValue(null, "url");
						} else if (nodeName.equals("resorce")) {
							resourceUrl = parser.getAttributeValue(null, "url");
							contentPath = parser.getAttributeValue(null, "key");
						} else if (nodeName.equals("purchase")) {
							purchaseKey = parser.getAttributeValue(null, "key");
							desKey = parser.getAttributeValue(null, "des-key");
							secretKey = parser.getAttributeValue(null, "secret-key");
							signKey = parser.getAttributeValue(null, "sign-key");
						} else if (nodeName.equals("gcm")) {
							gcmSenderId = parser.getAttributeValue(null, "sender-id");
						} else if (nodeName.equals("setting")) {
							String settingNativeString = parser.getAttributeValue(null, "native");
							// parseBoolean is true only for "true" in any letter case; a missing
							// attribute gives null and so false.
							settingNative = Boolean.parseBoolean(settingNativeString);
							settingUrl = parser.getAttributeValue(null, "url");
							
							String isSettingVisible = parser.getAttributeValue(null, "visible");
							this.settingVisible = Boolean.parseBoolean(isSettingVisible);
						} else if (nodeName.toLowerCase().equals("game-session".toLowerCase())) {
							gameSessionKey = parser.getAttributeValue(null, "key");
						} else if (nodeName.toLowerCase().equals("bottom-menu".toLowerCase())) {
							// Boolean.valueOf(String) likewise yields false for null or any text
							// other than "true" in any case, and auto-unboxes into the field.
							bottomMenuEnabled = Boolean.valueOf(parser.getAttributeValue(null, "enabled"));
							bottomMenuImageFile = parser.getAttributeValue(null, "assetimagefile");
						} else if (nodeName.toLowerCase().equals("bottom-menu-action".toLowerCase())) {
							String no = parser.getAttributeValue(null, "no");
							String url = parser.getAttributeValue(null, "url");
							// A missing no or url attribute stores a null key or value, which
							// HashMap accepts.
							bottomMenuActions.put(no, url);
						} else if (nodeName.toLowerCase().equals("bottom-menu-battle".toLowerCase())) {
							bottomMenuBattleEnabled = Boolean.valueOf(parser.getAttributeValue(null, "enabled"));
							bottomMenuBattleImageFile = parser.getAttributeValue(null, "assetimagefile");
						} else if (nodeName.toLowerCase().equals("bottom-menu-action-battle".toLowerCase())) {
							String no = parser.getAttributeValue(null, "no");
							String url = parser.getAttributeValue(null, "url");
							bottomMenuBattleActions.put(no, url);
						} else if (nodeName.toLowerCase().equals("top-menu".toLowerCase())) {
							topMenuEnabled = Boolean.valueOf(parser.getAttributeValue(null, "enabled"));
							topMenuImageFile = parser.getAttributeValue(null, "assetimagefile");
						} else if (nodeName.toLowerCase().equals("top-menu-action".toLowerCase())) {
							String no = parser.getAttributeValue(null, "no");
							String url = parser.getAttributeValue(null, "url");
							topMenuActions.put(no, url);
						} else if (nodeName.toLowerCase().equals("top-menu-battle".toLowerCase())) {
							topMenuBattleEnabled = Boolean.valueOf(parser.getAttributeValue(null, "enabled"));
							topMenuBattleImageFile = parser.getAttributeValue(null, "assetimagefile");
						} else if (nodeName.toLowerCase().equals("top-menu-action-battle".toLowerCase())) {
							String no = parser.getAttributeValue(null, "no");
							String url = parser.getAttributeValue(null, "url");
							topMenuBattleActions.put(no, url);
						} else if (nodeName.toLowerCase().equals("menu-hide-url".toLowerCase())) {
							String url = parser.getAttributeValue(null, "match");
							menuHideUrls.add(url);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// Advances to the next event; without it the loop would handle the same event
				// forever.
				eventType = parser.next();
			}
			// GAME ID、GAME URL、SERVER URLを検証
			if (StringUtils.isEmpty(gameId) || StringUtils.isEmpty(gameUrl) || StringUtils.isEmpty(getServerUrl())) {
				// Reached when isEmpty returns true for gameId, gameUrl or the trimmed server URL; the
				// constructor then throws.
				isSuccess = false;
			}
		} catch (Exception e) {
			// Any exception in the loop or the final check becomes this RuntimeException without
			// its cause, including a NullPointerException from getServerUrl when the server
			// element had no url attribute.
			throw new RuntimeException("XMLパースエラー");
		}
		// Still true unless the required-value check cleared it; the constructor throws on false.
		return isSuccess;
	}


	/**
	 * Declared after the methods but still "" before the constructor body runs, because all field
	 * initializers run before it whatever their position.
	 */
	private String gameUrl = "";
	private String serverUrl = "";
	private String resourceUrl = "";

	public final String getSettingUrl() {
		return settingUrl;
	}

	public final void setGrade(int value) {
		this.grade = value;
	}
	public final void setUniqueId(String value) {
		this.uniqueId = value;
	}
	/**
	 * Compares year and month only, ignoring the day: the age is the year difference, minus one if
	 * the stored month is still ahead in the current year. Example: current month 3, ageYear 20
	 * years back, ageMonth 5 gives years 20 and months -2, so 19 and false; with ageMonth 3,
	 * months is 0 and the result is true. With ageYear still 0 the difference is the whole current
	 * year, so it returns true.
	 */
	public final boolean isAdult() {
		Calendar curCal = Calendar.getInstance();
		int year = curCal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to compare with ageMonth on a 1-12 scale.
		int month = curCal.get(Calendar.MONTH) + 1;

		int years = year - ageYear;
		int months = month - ageMonth;
		
		if(months < 0) {
			years -= 1;
		} 
		return (years >= 20);
	}
	public final void setAgeYear(int value) {
		this.ageYear = value;
	}
	public final void setUserName(String value) {
		this.userName = value;
	}
	public final boolean isSettingVisible() {
		return settingVisible;
	}
	public final String getGameSessionKey() {
		return gameSessionKey;
	}
	public final void setAgeMonth(int value) {
		this.ageMonth = value;
	}
	public final void setPassword(String value) {
		this.password = value;
	}
	public final String getBottomMenuImageFile() {
		return bottomMenuImageFile;
	}
	public final void setBgmVolume(int value) {
		this.bgmVolume = value;
	}
	public final void setReceipt(String value) {
		this.receipt = value;
	}
	public final String getBottomMenuBattleImageFile() {
		return bottomMenuBattleImageFile;
	}
	public final void setBgmVolumeHistory(int value) {
		this.bgmVolumeHistory = value;
	}
	public final void setSignature(String value) {
		this.signature = value;
	}
	public final String getTopMenuImageFile() {
		return topMenuImageFile;
	}
	public final void setSeVolume(int value) {
		this.seVolume = value;
	}
	public final void setGcmRegisteredId(String value) {
		this.gcmRegisteredId = value;
	}
	public final String getTopMenuBattleImageFile() {
		return topMenuBattleImageFile;
	}
	public final void setSeVolumeHistory(int value) {
		this.seVolumeHistory = value;
	}
	public final void setAppKey(String value) {
		this.appKey = value;
	}
	/**
	 * Returns the live map, not a copy, so a caller's changes alter these settings.
	 */
	public final HashMap<String, String> getBottomMenuActions() {
		return bottomMenuActions;
	}
	public final void setGcmAppVersion(int value) {
		this.gcmAppVersion = value;
	}
	public final HashMap<String, String> getBottomMenuBattleActions() {
		return bottomMenuBattleActions;
	}
	public final void setPushNotificationStatus(int value) {
		this.pushNotificationStatus = value;
	}
	public final HashMap<String, String> getTopMenuActions() {
		return topMenuActions;
	}
	/**
	 * Returns the live list, so additions by a caller affect every later reader.
	 */
	public final List<String> getMenuHideUrls() {
		return menuHideUrls;
	}
	public final int getGrade() {
		return grade;
	}
	public final String getUniqueId() {
		return uniqueId;
	}
	public final int getAgeYear() {
		return ageYear;
	}
	public final int getAgeMonth() {
		return ageMonth;
	}
	public final boolean isSettingNative() {
		return settingNative;
	}
	public final int getBgmVolume() {
		return bgmVolume;
	}
	public final int getBgmVolumeHistory() {
		return bgmVolumeHistory;
	}
	public final int getSeVolume() {
		return seVolume;
	}
	public final int getSeVolumeHistory() {
		return seVolumeHistory;
	}
	public final String getAppKey() {
		return appKey;
	}
	public final String getPurchaseKey() {
		return purchaseKey;
	}
	public final String getGameId() {
		return gameId;
	}
	public final String getGameUrl() {
		return gameUrl;
	}
	/**
	 * Strips at most one trailing slash: "a/b/" becomes "a/b" and "a/b//" becomes "a/b/". A null
	 * serverUrl, left by a server element without url, makes this throw NullPointerException.
	 */
	public final String getServerUrl() {
		return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
	}
	public final String getResourceUrl() {
		return resourceUrl;
	}
	public final String getMailAddress() {
		return mailAddress;
	}
	public final void setMailAddress(String value) {
		this.mailAddress = value;
	}
	public final String getAccessToken() {
		return accessToken;
	}
	public final void setAccessToken(String value) {
		this.accessToken = value;
	}
	public final String getZacToken() {
		return zacToken;
	}
	public final void setZacToken(String value) {
		this.zacToken = value;
	}
	public final void setAccountInfo(String value) {
		this.accountInfo = value;
	}
	/** The hex DES key of the downloaded resources. */
	public final String getContentPath() {
		// Returns the key attribute of the resorce element, as stored by parseSettingXml.
		return contentPath;
	}
	public final String getDesKey() {
		return desKey;
	}
	public final String getSecretKey() {
		return secretKey;
	}
	public final String getSignKey() {
		return signKey;
	}
}
