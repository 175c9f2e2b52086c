/*
 * CryptoException subtype; the cause constructor sets no message, so ExceptionMessage supplies the
 * text.
 */
package com.tellafen.crypto.exception;

public class SetPasswordException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SetPasswordException() {
	}

	public SetPasswordException(String message) {
		super(message);
	}

	public SetPasswordException(Throwable cause) {
		super(cause);
	}
}
