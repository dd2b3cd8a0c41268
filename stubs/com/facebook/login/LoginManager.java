/*
 * Stand-in for the Facebook Android SDK: opens the sign-in screen (FacebookActivity) for result
 * with request code 64206 and turns its answer into the registered callback's call.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	private static final String TAG = LoginManager.class.getSimpleName();

	private static final int REQUEST_CODE_LOGIN = 64206;

	private static LoginManager INSTANCE;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LoginManager();
		}
		return INSTANCE;
	}

	/**
	 * No permission check here; the real SDK throws FacebookException when given a publish
	 * permission.
	 */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Log.i(TAG, "logInWithReadPermissions " + permissions);
		Intent intent = new Intent(activity, FacebookActivity.class);
		intent.putExtra(FacebookActivity.EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
		intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * Clears only the token; the real logOut also clears the current Profile.
	 */
	public void logOut() {
		Log.i(TAG, "logOut");
		AccessToken.setCurrentAccessToken(null);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_LOGIN, new CallbackManagerImpl.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
					return true;
				}
				String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
				if (resultCode != Activity.RESULT_OK || token == null) {
					callback.onError(new FacebookException("Sign-in failed with result " + resultCode));
					return true;
				}
				AccessToken accessToken = new AccessToken(token);
				AccessToken.setCurrentAccessToken(accessToken);
				callback.onSuccess(new LoginResult(accessToken));
				return true;
			}
		});
	}
}
