/*
 * Stand-in for the AppsFlyer SDK: each call logs what it is given.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = AppsFlyerLib.class.getSimpleName();

	public static void setAppsFlyerKey(String key) {
		Log.i(TAG, "setAppsFlyerKey " + key);
	}

	public static void setCurrencyCode(String currencyCode) {
		Log.i(TAG, "setCurrencyCode " + currencyCode);
	}

	public static void setUseHTTPFalback(boolean enabled) {
		Log.i(TAG, "setUseHTTPFalback " + enabled);
	}

	/**
	 * Only logs the package name, while the AppsFlyer SDK reports the launch to its servers.
	 */
	public static void sendTracking(Context context) {
		Log.i(TAG, "sendTracking " + context.getPackageName());
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
	}

	public static void onActivityResume(Activity activity) {
		Log.i(TAG, "onActivityResume " + activity.getLocalClassName());
	}

	public static void onActivityPause(Activity activity) {
		Log.i(TAG, "onActivityPause " + activity.getLocalClassName());
	}
}
