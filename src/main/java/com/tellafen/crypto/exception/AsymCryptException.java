/*
 * A CryptoException subtype; when built without a message, getMessage returns ExceptionMessage's
 * text for this class.
 */
package com.tellafen.crypto.exception;

public class AsymCryptException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public AsymCryptException() {
	}

	public AsymCryptException(String message) {
		super(message);
	}

	public AsymCryptException(Throwable cause) {
		super(cause);
	}
}
