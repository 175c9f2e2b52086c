/*
 * CryptoException subtype; without a message its text comes from ExceptionMessage, keyed by this
 * exact class.
 */
package com.tellafen.crypto.exception;

public class CryptoConfigException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CryptoConfigException() {
	}

	public CryptoConfigException(String message) {
		super(message);
	}

	public CryptoConfigException(Throwable cause) {
		super(cause);
	}
}
