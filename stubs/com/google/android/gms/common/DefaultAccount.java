/*
 * Stand-in for Google Play services: the Google account the person chose for this app, kept in
 * the app's SharedPreferences "gms_standin_default_account".
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class DefaultAccount {
	private static final String PREF_NAME = "gms_standin_default_account";
	private static final String KEY_ACCOUNT_NAME = "account_name";

	private static SharedPreferences getPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String get(Context context) {
		return getPreferences(context).getString(KEY_ACCOUNT_NAME, null);
	}

	public static void set(Context context, String accountName) {
		getPreferences(context).edit().putString(KEY_ACCOUNT_NAME, accountName).commit();
	}

	public static void clear(Context context) {
		getPreferences(context).edit().remove(KEY_ACCOUNT_NAME).commit();
	}
}
