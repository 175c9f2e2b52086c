/*
 * CryptoException subtype; built from a cause, its message is ExceptionMessage's text for this
 * class.
 */
package com.tellafen.crypto.exception;

public class ImportCertException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ImportCertException() {
	}

	public ImportCertException(String message) {
		super(message);
	}

	public ImportCertException(Throwable cause) {
		super(cause);
	}
}
