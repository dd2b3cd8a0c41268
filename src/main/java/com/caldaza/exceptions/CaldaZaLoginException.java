/*
 * Checked exception that carries a login failure message.
 */
package com.caldaza.exceptions;

public class CaldaZaLoginException extends Exception {
	private static final long serialVersionUID = 1L;

	public CaldaZaLoginException(String message) {
		super(message);
	}
}
