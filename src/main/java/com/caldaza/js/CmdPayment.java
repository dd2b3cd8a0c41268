/*
 * Starts Google Play and PayPal payments for the payment page and turns every outcome into one
 * local broadcast. The start commands read the page's JSON plus provider settings stored in shared
 * preferences, then open the provider's screen for a result. handleResult takes that result and
 * sends a paid answer's receipt through postReceipt, which waits for the server's reply and
 * broadcasts what it says. Every broadcast has action "com.caldaza.broadcast", category "payment"
 * and a boolean "status". An order carries the ORDER_KEYS found in it, and a failure carries a
 * "message".
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.vending.billing.PurchaseActivity;
import com.caldaza.utils.Constants;
import com.caldaza.utils.NetUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmdPayment {

	private static final String TAG = CmdPayment.class.getSimpleName();

	/**
	 * The keys of the "payment" broadcast that describe an order.
	 */
	private static final String[] ORDER_KEYS = { "user_id", "order_id", "order_product", "order_info", "order_time",
			"platform_price", "game_price", "state", "game_role_id", "game_area_id", "is_sandbox" };

	private static CmdPayment INSTANCE;

	private CmdPayment() {

	}

	public static CmdPayment getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CmdPayment();
		}
		return INSTANCE;
	}

	/**
	 * The page reports a finished order: broadcasts it and closes the payment page.
	 *
	 * @param activity
	 * @param params : JSON with the order's keys (ORDER_KEYS)
	 */
	public void mobPaymentSuccess(Activity activity, String params) {
		Log.i(TAG, "mobPaymentSuccess:" + params);
		try {
			// Broadcast first, then finish; with bad JSON neither happens and the page stays open.
			broadcastOrder(activity, new JSONObject(params));
			activity.finish();
		} catch (JSONException e) {
			Log.i(TAG, "mobPaymentSuccess: bad params", e);
		}
	}

	/**
	 * Starts a Google Play purchase.
	 *
	 * @param activity
	 * @param params : JSON with "product_id" and optionally "payload"
	 */
	public void mobPaymentStartIAP(Activity activity, String params) {
		Log.i(TAG, "mobPaymentStartIAP:" + params);
		try {
			JSONObject objJson = new JSONObject(params);
			// Reads settings saved earlier under shared_pref_iab_info. If that entry is not a JSON
			// object with public_key, the catch logs it and no purchase starts.
			JSONObject iabInfo = new JSONObject(SharedPreferenceUtils.getStringValue(activity, "shared_pref_iab_info"));

			Intent intent = new Intent(activity, PurchaseActivity.class);
			intent.putExtra(PurchaseActivity.EXTRA_PRODUCT_ID, objJson.getString("product_id"));
			intent.putExtra(PurchaseActivity.EXTRA_PUBLIC_KEY, iabInfo.getString("public_key"));
			// The payload is optional and is sent as an empty string when missing.
			intent.putExtra(PurchaseActivity.EXTRA_DEVELOPER_PAYLOAD, objJson.optString("payload", ""));
			// handleResult switches on this request code to tell this answer from PayPal's.
			activity.startActivityForResult(intent, Constants.REQUEST_CODE_GOOGLE_IN_APP_BILLING);
		} catch (JSONException e) {
			Log.i(TAG, "mobPaymentStartIAP: bad params", e);
		}
	}

	/**
	 * Starts a PayPal payment.
	 *
	 * @param activity
	 * @param params : JSON with "amount", "currency" and "item"
	 */
	public void mobPaymentStartPaypal(Activity activity, String params) {
		Log.i(TAG, "mobPaymentStartPaypal:" + params);
		try {
			JSONObject objJson = new JSONObject(params);
			JSONObject paypalInfo = new JSONObject(SharedPreferenceUtils.getStringValue(activity, "shared_pref_paypal_info"));

			// The environment and client id come from stored settings; the sum, currency and item
			// come from the page.
			PayPalConfiguration config = new PayPalConfiguration()
					.environment(paypalInfo.getString("environment"))
					.clientId(paypalInfo.getString("client_id"));
			// The amount is parsed from text into a BigDecimal, so "4.99" stays exactly 4.99; text
			// that is not a number throws the NumberFormatException caught below.
			PayPalPayment payment = new PayPalPayment(new BigDecimal(objJson.getString("amount")),
					objJson.getString("currency"), objJson.getString("item"), PayPalPayment.PAYMENT_INTENT_SALE);

			Intent intent = new Intent(activity, PaymentActivity.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
			intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
			activity.startActivityForResult(intent, Constants.REQUEST_CODE_PAYPAL_PAYMENT);
		} catch (JSONException e) {
			Log.i(TAG, "mobPaymentStartPaypal: bad params", e);
		} catch (NumberFormatException e) {
			Log.i(TAG, "mobPaymentStartPaypal: bad amount", e);
		}
	}

	/**
	 * Handles the answer of Google Play (10001) or PayPal (1): a paid answer's receipt goes to the
	 * server, whose reply is broadcast; anything else is broadcast as a failed payment.
	 */
	public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "handleResult:" + requestCode + ":" + resultCode + ":" + data);
		switch (requestCode) {
			case Constants.REQUEST_CODE_GOOGLE_IN_APP_BILLING:
				// Without data or without the extra, responseCode is -1, so the purchase counts as
				// failed and the message reads "(response -1)".
				int responseCode = data == null ? -1 : data.getIntExtra(PurchaseActivity.RESPONSE_CODE, -1);
				// Both the activity result and Google Play's own response code must report success
				// before the receipt is sent.
				if (resultCode == Activity.RESULT_OK && responseCode == PurchaseActivity.BILLING_RESPONSE_RESULT_OK) {
					HashMap<String, String> mapPost = new HashMap<String, String>();
					mapPost.put("purchase_data", data.getStringExtra(PurchaseActivity.INAPP_PURCHASE_DATA));
					mapPost.put("signature", data.getStringExtra(PurchaseActivity.INAPP_DATA_SIGNATURE));
					postReceipt(activity, Constants.URL_RECEIVE_IAB_RECEIPT, mapPost);
				} else {
					broadcastFailure(activity, "Google Play purchase not completed (response " + responseCode + ")");
				}
				break;

			case Constants.REQUEST_CODE_PAYPAL_PAYMENT:
				PaymentConfirmation confirm = null;
				// The confirmation is read only from an OK result with data; a cancel, an error or
				// a missing extra all end in the failure branch.
				if (resultCode == Activity.RESULT_OK && data != null) {
					confirm = (PaymentConfirmation) data.getSerializableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				}
				if (confirm != null) {
					HashMap<String, String> mapPost = new HashMap<String, String>();
					mapPost.put("confirmation", confirm.toJSONObject().toString());
					postReceipt(activity, Constants.URL_RECEIVE_PAYPAL_RECEIPT, mapPost);
				} else {
					broadcastFailure(activity, "PayPal payment not completed");
				}
				break;

			// Other request codes are only logged, and no broadcast is sent.
			default:
				Log.i(TAG, "handleResult: no payment for request code " + requestCode);
				break;
		}
	}

	private void postReceipt(Context context, String url, HashMap<String, String> mapPost) {
		try {
			// postAwait blocks this thread until the request ends; null means the request failed
			// or the reply had no body.
			String result = NetUtils.postAwait(context, url, mapPost);
			Log.i(TAG, "receipt reply:" + result);
			if (result == null) {
				broadcastFailure(context, "Unable to reach the server");
				return;
			}

			JSONObject reply = new JSONObject(result);
			// "error" is checked before "order_id", so a reply holding both is broadcast as a
			// failure.
			if (reply.has("error")) {
				broadcastFailure(context, reply.getString("error"));
			} else if (reply.has("order_id")) {
				broadcastOrder(context, reply);
			} else {
				broadcastFailure(context, "Unexpected reply from the server");
			}
		} catch (Exception e) {
			e.printStackTrace();

			broadcastFailure(context, "Unable to check the receipt: " + e.getMessage());
		}
	}

	private void broadcastOrder(Context context, JSONObject order) {
		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "payment");
		intent.putExtra("status", true);
		// Only keys present with a non-null value are copied, each as a string: a reply
		// {"order_id": 42, "state": null} gives the extra order_id "42" and no state extra.
		for (String key : ORDER_KEYS) {
			if (order.has(key) && !order.isNull(key)) {
				intent.putExtra(key, order.optString(key));
			}
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void broadcastFailure(Context context, String message) {
		Log.i(TAG, "payment failed: " + message);
		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "payment");
		intent.putExtra("status", false);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
