/*
 * CryptoException subtype; a supplied message is kept and also returned from getDetailMessage.
 */
package com.tellafen.crypto.exception;

public class VersionCheckException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public VersionCheckException() {
	}

	public VersionCheckException(String message) {
		super(message);
	}

	public VersionCheckException(Throwable cause) {
		super(cause);
	}
}
