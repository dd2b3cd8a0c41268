/*
 * Stand-in for Unity's player: a message sent to the game is logged under the tag "Unity" as
 * "object.method message" and printed.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	private static final String TAG = "Unity";

	/**
	 * Only logs and prints; no game object receives the message.
	 */
	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + " " + message;
		Log.i(TAG, line);
		System.out.println(TAG + ": " + line);
	}
}
