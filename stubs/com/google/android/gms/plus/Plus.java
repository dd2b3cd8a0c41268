/*
 * Stand-in for Google Play services' Google+ API: the account a connected client signed in with,
 * and signing out of it.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.DefaultAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {
	public static final Api API = new Api("Plus.API");

	public static final Account AccountApi = new Account();

	public static final class Account {
		private Account() {
		}

		public String getAccountName(GoogleApiClient client) {
			return DefaultAccount.get(client.getContext());
		}

		public void clearDefaultAccount(GoogleApiClient client) {
			DefaultAccount.clear(client.getContext());
		}
	}
}
