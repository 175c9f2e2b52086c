/*
 * CryptoException subtype; a given message serves as both the message and the detail message.
 */
package com.tellafen.crypto.exception;

public class ObjectCreateException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ObjectCreateException() {
	}

	public ObjectCreateException(String message) {
		super(message);
	}

	public ObjectCreateException(Throwable cause) {
		super(cause);
	}
}
