/*
 * Stand-in for the Facebook Android SDK: the sign-in screen. The person (a test) answers with
 * signIn(userId), which issues an access token "fb.<userId>.<random hex>", or with cancel().
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.security.SecureRandom;

public class FacebookActivity extends Activity {
	private static final String TAG = FacebookActivity.class.getSimpleName();

	public static final String EXTRA_APPLICATION_ID = "com.facebook.sdk.ApplicationId";
	public static final String EXTRA_PERMISSIONS = "com.facebook.sdk.Permissions";
	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.sdk.AccessToken";

	private static final SecureRandom random = new SecureRandom();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Log in to app " + getIntent().getStringExtra(EXTRA_APPLICATION_ID) + " with Facebook. It asks for: "
				+ getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS));
		setContentView(text);
	}

	/**
	 * Makes the token locally from random bytes, whereas the SDK's sign-in screen gets its token
	 * from Facebook's servers.
	 */
	public void signIn(String userId) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder("fb." + userId + ".");
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		Log.i(TAG, "signIn " + userId);
		Intent data = new Intent();
		data.putExtra(EXTRA_ACCESS_TOKEN, token.toString());
		setResult(RESULT_OK, data);
		finish();
	}

	public void cancel() {
		Log.i(TAG, "cancel");
		setResult(RESULT_CANCELED);
		finish();
	}
}
