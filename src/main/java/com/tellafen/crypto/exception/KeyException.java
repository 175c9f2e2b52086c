/*
 * CryptoException subtype with empty, message and cause constructors forwarding to
 * CryptoException.
 */
package com.tellafen.crypto.exception;

public class KeyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public KeyException() {
	}

	public KeyException(String message) {
		super(message);
	}

	public KeyException(Throwable cause) {
		super(cause);
	}
}
