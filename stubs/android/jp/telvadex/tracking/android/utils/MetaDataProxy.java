// Stand-in for the Telvadex ad-tracking SDK's settings store: keeps the MetaData values in the
// app's SharedPreferences. Sends nothing.
package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import jp.telvadex.tracking.android.code.MetaData;

public final class MetaDataProxy {
	private static final String PREFERENCES = "jp.telvadex.tracking.android";

	private MetaDataProxy() {
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** @return the stored value, or null. */
	public static String getString(Context context, MetaData key) {
		return getPreferences(context).getString(key.name(), null);
	}

	public static void putString(Context context, MetaData key, String value) {
		getPreferences(context).edit().putString(key.name(), value).commit();
	}

	public static boolean getBoolean(Context context, MetaData key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key.name(), defaultValue);
	}

	public static void putBoolean(Context context, MetaData key, boolean value) {
		getPreferences(context).edit().putBoolean(key.name(), value).commit();
	}
}
