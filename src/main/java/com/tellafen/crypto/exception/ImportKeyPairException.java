/*
 * CryptoException subtype whose no-argument form relies wholly on ExceptionMessage for its message
 * text.
 */
package com.tellafen.crypto.exception;

public class ImportKeyPairException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ImportKeyPairException() {
	}

	public ImportKeyPairException(String message) {
		super(message);
	}

	public ImportKeyPairException(Throwable cause) {
		super(cause);
	}
}
