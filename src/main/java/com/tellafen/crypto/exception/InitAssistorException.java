/*
 * CryptoException subtype; each constructor forwards to CryptoException, which supplies a default
 * message when none is given.
 */
package com.tellafen.crypto.exception;

public class InitAssistorException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public InitAssistorException() {
	}

	public InitAssistorException(String message) {
		super(message);
	}

	public InitAssistorException(Throwable cause) {
		super(cause);
	}
}
