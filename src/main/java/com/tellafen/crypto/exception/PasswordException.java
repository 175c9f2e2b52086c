/*
 * LoginException subtype and parent of PasswordWithRetryTimesException; its constructors forward
 * unchanged to LoginException.
 */
package com.tellafen.crypto.exception;

public class PasswordException extends LoginException {
	private static final long serialVersionUID = 1L;

	public PasswordException() {
	}

	public PasswordException(String message) {
		super(message);
	}

	public PasswordException(Throwable cause) {
		super(cause);
	}
}
