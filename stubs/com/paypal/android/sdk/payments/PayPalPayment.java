/*
 * Stand-in for the PayPal Android SDK: a payment to make.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable and unchecked here; the real class is Parcelable and has isProcessable.
 */
public final class PayPalPayment implements Serializable {
	public static final String PAYMENT_INTENT_SALE = "sale";

	private final BigDecimal amount;
	private final String currencyCode;
	private final String shortDescription;
	private final String paymentIntent;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}

	BigDecimal getAmount() {
		return amount;
	}

	String getCurrencyCode() {
		return currencyCode;
	}

	String getShortDescription() {
		return shortDescription;
	}

	String getPaymentIntent() {
		return paymentIntent;
	}
}
