/*
 * Stand-in for the Facebook Android SDK: keeps the app's Facebook application id.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private static final String TAG = FacebookSdk.class.getSimpleName();

	private static String applicationId;

	/**
	 * Only logs; the real one reads manifest settings.
	 */
	public static void sdkInitialize(Context context) {
		Log.i(TAG, "sdkInitialize " + context.getPackageName());
	}

	public static synchronized void setApplicationId(String id) {
		applicationId = id;
	}

	public static synchronized String getApplicationId() {
		return applicationId;
	}
}
