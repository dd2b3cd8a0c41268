/*
 * Stores strings in the "caldaza_ads" preferences file, which is private to the app.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtils {
	private static final String PREF_NAME = "caldaza_ads";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringValue(Context context, String key) {
		// A missing key reads as the empty string, never null.
		return getPreferences(context).getString(key, "");
	}

	public static void saveStringValue(Context context, String key, String value) {
		// commit writes to disk synchronously and blocks the calling thread until the write
		// finishes.
		getPreferences(context).edit().putString(key, value).commit();
	}
}
