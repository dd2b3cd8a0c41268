/*
 * Stand-in for the GCM client library's registrar. A registration is answered at once by the GCM
 * stand-in (standin.GcmServer) with an id made from the sender and the package, delivered to the
 * app as the REGISTRATION broadcast; the id is kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;

import standin.GcmServer;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";

	/**
	 * Ignores the app version here; the real registrar returns an empty string after an upgrade.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		GcmServer.register(context, senderIds[0]);
	}

	/**
	 * Releases the registrar's resources; the registration itself stays.
	 */
	public static void onDestroy(Context context) {
	}
}
