package com.syleren.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.syleren.util.LptConstants;

/**
 * Reads and writes the app's values in the shared preferences named by
 * LptConstants.LOOPT_PREFERENCE_NAME. A missing key reads back as the LOOPT_*_DEF_VALUE default,
 * and a null string written reads back as null.
 */
public class LooptPreferenceManager {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(LptConstants.LOOPT_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		return getPreferences(context).getString(key, LptConstants.LOOPT_STRING_DEF_VALUE);
	}

	public static boolean getBooleanValue(Context context, String key) {
		return getPreferences(context).getBoolean(key, LptConstants.LOOPT_BOOLEAN_DFF_VALUE);
	}

	public static long getLongValue(Context context, String key) {
		return getPreferences(context).getLong(key, LptConstants.LOOPT_LONG_DEF_VALUE);
	}

	public static void setStringValue(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void setBooleanValue(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setLongValue(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static void removeKey(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
}
