/*
 * CryptoException subtype; a String message becomes both the getMessage and getDetailMessage text.
 */
package com.tellafen.crypto.exception;

public class ContainerException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public ContainerException() {
	}

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(Throwable cause) {
		super(cause);
	}
}
