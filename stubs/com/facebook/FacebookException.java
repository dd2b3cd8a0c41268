/*
 * Stand-in for the Facebook Android SDK: a sign-in that went wrong.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
