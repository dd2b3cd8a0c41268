/*
 * Stand-in for a Google Analytics tracker: it logs each hit with its tracking id.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = Tracker.class.getSimpleName();
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Only logs; the real tracker sends the hit.
	 */
	public void send(Map<String, String> hit) {
		Log.i(TAG, "send " + trackingId + " " + hit);
	}
}
