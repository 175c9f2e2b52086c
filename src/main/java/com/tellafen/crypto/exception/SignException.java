/*
 * CryptoException subtype whose constructors forward directly to their CryptoException
 * counterparts.
 */
package com.tellafen.crypto.exception;

public class SignException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SignException() {
	}

	public SignException(String message) {
		super(message);
	}

	public SignException(Throwable cause) {
		super(cause);
	}
}
