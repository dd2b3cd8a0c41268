/*
 * Stand-in for the Facebook Android SDK: an access token the sign-in screen issued, and the token
 * of the person signed in now.
 */
package com.facebook;

public final class AccessToken {
	private static AccessToken currentAccessToken;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	/**
	 * Kept only in memory here; the SDK also caches it.
	 */
	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}
}
