/*
 * CryptoException subtype; the cause constructor keeps the cause but leaves getMessage to
 * ExceptionMessage's text for this class.
 */
package com.tellafen.crypto.exception;

public class CertDetachedContainerException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public CertDetachedContainerException() {
	}

	public CertDetachedContainerException(String message) {
		super(message);
	}

	public CertDetachedContainerException(Throwable cause) {
		super(cause);
	}
}
