/*
 * CryptoException subtype; the cause form stores no message, so getMessage falls back to
 * ExceptionMessage.
 */
package com.tellafen.crypto.exception;

public class DigestException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public DigestException() {
	}

	public DigestException(String message) {
		super(message);
	}

	public DigestException(Throwable cause) {
		super(cause);
	}
}
