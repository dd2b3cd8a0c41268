/*
 * Stand-in for Google Analytics: trackers log the hits they are given.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics INSTANCE;

	public static GoogleAnalytics getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new GoogleAnalytics();
		}
		return INSTANCE;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
