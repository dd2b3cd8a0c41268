/*
 * Stand-in for PayPal's records: the payments the PayPal stand-in (PaymentActivity) has made,
 * which the platform server's stand-in looks up to check a confirmation.
 */
package standin;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalLedger {
	private static final HashMap<String, JSONObject> payments = new HashMap<String, JSONObject>();

	public static synchronized void record(String paymentId, String amount, String currencyCode, String item) {
		try {
			JSONObject payment = new JSONObject();
			payment.put("id", paymentId);
			// Every payment is stored as approved, while PayPal also reports other states for a
			// payment, such as failed.
			payment.put("state", "approved");
			payment.put("amount", amount);
			payment.put("currency_code", currencyCode);
			payment.put("short_description", item);
			payments.put(paymentId, payment);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The payment made with this id, null if none was.
	 */
	public static synchronized JSONObject find(String paymentId) {
		JSONObject payment = payments.get(paymentId);
		if (payment == null) {
			return null;
		}
		try {
			return new JSONObject(payment.toString());
		} catch (JSONException e) {
			return null;
		}
	}
}
