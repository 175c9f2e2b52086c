/*
 * CryptoException subtype; when created with no message, getMessage looks up this exact class in
 * ExceptionMessage.
 */
package com.tellafen.crypto.exception;

public class NoCertExistException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public NoCertExistException() {
	}

	public NoCertExistException(String message) {
		super(message);
	}

	public NoCertExistException(Throwable cause) {
		super(cause);
	}
}
