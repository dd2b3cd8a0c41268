/*
 * Stand-in for Google Play services: a client connects when the person has chosen a default
 * account for the app (AccountPickerActivity); otherwise it fails with a resolution that opens the
 * account chooser. Both answers are posted on the main looper.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.DefaultAccount;

import java.util.ArrayList;

public class GoogleApiClient {
	private static final String TAG = GoogleApiClient.class.getSimpleName();

	private final Context context;
	private final ArrayList<ConnectionCallbacks> connectionCallbacks;
	private final ArrayList<OnConnectionFailedListener> failedListeners;
	private final ArrayList<String> scopes;
	private boolean connected;

	private GoogleApiClient(Builder builder) {
		this.context = builder.context;
		this.connectionCallbacks = builder.connectionCallbacks;
		this.failedListeners = builder.failedListeners;
		this.scopes = builder.scopes;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Each call posts a new answer even when already connected; the real connect does nothing
	 * while connected or connecting.
	 */
	public void connect() {
		Handler handler = new Handler(Looper.getMainLooper());
		if (DefaultAccount.get(context) != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "connected");
					connected = true;
					for (ConnectionCallbacks callbacks : connectionCallbacks) {
						callbacks.onConnected(null);
					}
				}
			});
		} else {
			Intent chooser = new Intent(context, AccountPickerActivity.class);
			chooser.putStringArrayListExtra(AccountPickerActivity.EXTRA_SCOPES, scopes);
			final ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "connection failed: " + result);
					for (OnConnectionFailedListener listener : failedListeners) {
						listener.onConnectionFailed(result);
					}
				}
			});
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
		private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
		private final ArrayList<String> scopes = new ArrayList<String>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		/**
		 * The API is only logged and build never checks for one; the real builder throws without
		 * an API.
		 */
		public Builder addApi(Api api) {
			Log.i(TAG, "addApi " + api);
			return this;
		}

		public Builder addScope(Scope scope) {
			scopes.add(scope.toString());
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
