/*
 * Reads screen size, orientation and density from the context's resources at call time, with no
 * caching.
 */
package com.caldaza.ads.utils;

import android.content.Context;

public class DeviceUtils {

	public static int getScreenWidthInPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeightInPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenOrientation(Context context) {
		// Returns one of the Configuration.ORIENTATION_* values.
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * The pixels per dp. For example, 2.0 means a 48dp view is 96 pixels.
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
