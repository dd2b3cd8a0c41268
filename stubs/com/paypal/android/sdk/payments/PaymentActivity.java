/*
 * Stand-in for the PayPal Android SDK: the payment screen. It answers in onCreate: unpaid
 * (RESULT_CANCELED) unless a test has called setPaid(true); paid, it records the payment in
 * standin.PayPalLedger and answers RESULT_OK with a PaymentConfirmation.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.PayPalLedger;

public class PaymentActivity extends Activity {
	private static final String TAG = PaymentActivity.class.getSimpleName();

	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	private static volatile boolean paid;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalConfiguration config = (PayPalConfiguration) getIntent().getSerializableExtra(
				PayPalService.EXTRA_PAYPAL_CONFIGURATION);
		// Missing extras throw here; the real activity answers RESULT_EXTRAS_INVALID.
		PayPalPayment payment = (PayPalPayment) getIntent().getSerializableExtra(EXTRA_PAYMENT);
		Log.i(TAG, "payment of " + payment.getAmount() + " " + payment.getCurrencyCode() + " to "
				+ config.getClientId() + "; paid=" + paid);

		// No screen is shown: only setPaid decides, where the real activity lets the person pay or
		// cancel.
		if (!paid) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		StringBuilder paymentId = new StringBuilder("PAY-");
		for (int i = 0; i < 24; i++) {
			paymentId.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String createTime = format.format(new Date());

		PayPalLedger.record(paymentId.toString(), payment.getAmount().toPlainString(), payment.getCurrencyCode(),
				payment.getShortDescription());

		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT_CONFIRMATION, new PaymentConfirmation(config.getEnvironment(),
				paymentId.toString(), "approved", createTime, payment));
		setResult(RESULT_OK, data);
		finish();
	}
}
