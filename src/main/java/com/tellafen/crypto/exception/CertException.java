/*
 * CryptoException subtype offering empty, message and cause constructors, all passed straight to
 * CryptoException.
 */
package com.tellafen.crypto.exception;

public class CertException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CertException() {
	}

	public CertException(String message) {
		super(message);
	}

	public CertException(Throwable cause) {
		super(cause);
	}
}
