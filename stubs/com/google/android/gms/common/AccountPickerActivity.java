/*
 * Stand-in for Google Play services: the account chooser. The person (a test) answers with
 * chooseAccount(name), which makes that account the app's default account, or with cancel().
 */
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class AccountPickerActivity extends Activity {
	private static final String TAG = AccountPickerActivity.class.getSimpleName();

	public static final String EXTRA_SCOPES = "com.google.android.gms.common.Scopes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Choose an account. The app asks for: " + getIntent().getStringArrayListExtra(EXTRA_SCOPES));
		setContentView(text);
	}

	public void chooseAccount(String accountName) {
		Log.i(TAG, "chooseAccount " + accountName);
		DefaultAccount.set(this, accountName);
		Intent data = new Intent();
		data.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		setResult(RESULT_OK, data);
		finish();
	}

	public void cancel() {
		Log.i(TAG, "cancel");
		setResult(RESULT_CANCELED);
		finish();
	}
}
