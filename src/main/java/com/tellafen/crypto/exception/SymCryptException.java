/*
 * CryptoException subtype; its message and cause constructors behave exactly as CryptoException's
 * do.
 */
package com.tellafen.crypto.exception;

public class SymCryptException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SymCryptException() {
	}

	public SymCryptException(String message) {
		super(message);
	}

	public SymCryptException(Throwable cause) {
		super(cause);
	}
}
