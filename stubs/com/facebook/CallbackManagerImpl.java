/*
 * Stand-in for the Facebook Android SDK: the CallbackManager that Factory.create() makes.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public final class CallbackManagerImpl implements CallbackManager {
	private final HashMap<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = callbacks.get(requestCode);
		// Returns false here; the SDK also tries its static callbacks.
		if (callback == null) {
			return false;
		}
		return callback.onActivityResult(resultCode, data);
	}

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}
}
