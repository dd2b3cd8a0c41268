/*
 * Thin wrappers over one private SharedPreferences file, "caldaza_sdk", which every caller of
 * these methods shares.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {
	private static final String PREF_NAME = "caldaza_sdk";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		// A missing string reads as the empty string, never as null.
		return getPreferences(context).getString(key, "");
	}

	public static void saveStringValue(Context context, String key, String value) {
		// commit writes to disk before returning, on the calling thread; every setter here does
		// the same.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void removeValue(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	/**
	 * Numbers and booleans return the caller's default when missing.
	 */
	public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static void saveBooleanValue(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static int getIntValue(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static void saveIntValue(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}
}
