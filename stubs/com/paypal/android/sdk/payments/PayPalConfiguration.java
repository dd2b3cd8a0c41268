/*
 * Stand-in for the PayPal Android SDK: the merchant's environment and client id.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

/**
 * Serializable here, whereas the real class is Parcelable.
 */
public final class PayPalConfiguration implements Serializable {
	public static final String ENVIRONMENT_PRODUCTION = "live";
	public static final String ENVIRONMENT_SANDBOX = "sandbox";

	private String environment;
	private String clientId;

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	String getEnvironment() {
		return environment;
	}

	String getClientId() {
		return clientId;
	}
}
