/*
 * Stand-in for the AdWords conversion tracking SDK: each call logs what it is given.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {
	private static final String TAG = AdWordsAutomatedUsageReporter.class.getSimpleName();

	/**
	 * Only logs; the real call turns on usage pings.
	 */
	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		Log.i(TAG, "enableAutomatedUsageReporting " + conversionId);
	}

	public static void disableAutomatedUsageReporting(Context context, String conversionId) {
		Log.i(TAG, "disableAutomatedUsageReporting " + conversionId);
	}
}
