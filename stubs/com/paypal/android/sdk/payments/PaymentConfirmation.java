/*
 * Stand-in for the PayPal Android SDK: the proof of an approved payment that the app sends to its
 * server.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable here, and without the real class's getters such as getPayment and
 * getProofOfPayment.
 */
public final class PaymentConfirmation implements Serializable {
	private final String environment;
	private final String paymentId;
	private final String state;
	private final String createTime;
	private final PayPalPayment payment;

	PaymentConfirmation(String environment, String paymentId, String state, String createTime, PayPalPayment payment) {
		this.environment = environment;
		this.paymentId = paymentId;
		this.state = state;
		this.createTime = createTime;
		this.payment = payment;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject client = new JSONObject();
			client.put("environment", environment);
			client.put("platform", "Android");

			JSONObject response = new JSONObject();
			response.put("id", paymentId);
			response.put("state", state);
			response.put("create_time", createTime);
			response.put("intent", payment.getPaymentIntent());

			JSONObject paymentJson = new JSONObject();
			paymentJson.put("amount", payment.getAmount().toPlainString());
			paymentJson.put("currency_code", payment.getCurrencyCode());
			paymentJson.put("short_description", payment.getShortDescription());
			paymentJson.put("intent", payment.getPaymentIntent());

			JSONObject json = new JSONObject();
			json.put("client", client);
			json.put("response", response);
			json.put("response_type", "payment");
			json.put("payment", paymentJson);
			return json;
		} catch (JSONException e) {
			return null;
		}
	}
}
