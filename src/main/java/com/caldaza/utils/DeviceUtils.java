/*
 * Reads screen size, density and orientation from the context's resources and the model from
 * Build, and gives a device id.
 */
package com.caldaza.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {

	public static int getScreenWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightInPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The Configuration orientation constant as an int, which NetUtils sends as-is in its headers.
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The device's ANDROID_ID; a device without one gets a random id, kept from then on.
	 */
	public static String getUniqueDeviceID(Context context) {
		// The id comes from ANDROID_ID first, then from an id stored under shared_pref_device_id.
		// Failing both, a new random UUID is made and stored so later calls return it.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			id = SharedPreferenceUtils.getStringValue(context, "shared_pref_device_id");
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString();
				SharedPreferenceUtils.saveStringValue(context, "shared_pref_device_id", id);
			}
		}
		return id;
	}
}
