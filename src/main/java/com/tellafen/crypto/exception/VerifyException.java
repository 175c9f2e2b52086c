/*
 * CryptoException subtype; with no message given, its text comes from ExceptionMessage for this
 * class.
 */
package com.tellafen.crypto.exception;

public class VerifyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public VerifyException() {
	}

	public VerifyException(String message) {
		super(message);
	}

	public VerifyException(Throwable cause) {
		super(cause);
	}
}
