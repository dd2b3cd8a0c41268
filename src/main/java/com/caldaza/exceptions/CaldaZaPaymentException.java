/*
 * Checked exception for payment failures, with or without a message.
 */
package com.caldaza.exceptions;

public class CaldaZaPaymentException extends Exception {
	private static final long serialVersionUID = 1L;

	public CaldaZaPaymentException() {
		super();
	}

	public CaldaZaPaymentException(String message) {
		super(message);
	}
}
