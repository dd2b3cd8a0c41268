/*
 * Login callback: the account id and access token, or the failure's exception.
 */
package com.caldaza.listeners;

public interface OnLoginListener {

	void onLoginSuccessful(String accountID, String accessToken);

	void onLoginFailed(Exception error);
}
