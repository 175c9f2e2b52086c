/*
 * Checked CryptoException subtype; a message given here also becomes its detail message.
 */
package com.tellafen.crypto.exception;

public class CancelException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CancelException() {
	}

	public CancelException(String message) {
		super(message);
	}

	public CancelException(Throwable cause) {
		super(cause);
	}
}
