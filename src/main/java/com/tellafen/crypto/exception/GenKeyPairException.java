/*
 * CryptoException subtype; a message passed in is also returned by getDetailMessage.
 */
package com.tellafen.crypto.exception;

public class GenKeyPairException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public GenKeyPairException() {
	}

	public GenKeyPairException(String message) {
		super(message);
	}

	public GenKeyPairException(Throwable cause) {
		super(cause);
	}
}
