/*
 * Stand-in for Google Play services' auth: issues a token "gg.<account>.<random hex>" for an
 * account and scope.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;

public final class GoogleAuthUtil {
	private static final String TAG = GoogleAuthUtil.class.getSimpleName();

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Never throws; the real one throws on the main thread or on an auth failure.
	 */
	public static String getToken(Context context, String accountName, String scope) {
		Log.i(TAG, "getToken " + accountName + " " + scope);
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder("gg." + accountName + ".");
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}
}
