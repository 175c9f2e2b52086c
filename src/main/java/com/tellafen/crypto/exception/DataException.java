/*
 * CryptoException subtype whose three constructors simply forward to CryptoException's matching
 * constructors.
 */
package com.tellafen.crypto.exception;

public class DataException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public DataException() {
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(Throwable cause) {
		super(cause);
	}
}
