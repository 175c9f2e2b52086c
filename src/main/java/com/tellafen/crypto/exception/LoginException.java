/*
 * CryptoException subtype and parent of PasswordException, so catching it also covers
 * PasswordWithRetryTimesException.
 */
package com.tellafen.crypto.exception;

public class LoginException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public LoginException() {
	}

	public LoginException(String message) {
		super(message);
	}

	public LoginException(Throwable cause) {
		super(cause);
	}
}
