/*
 * DeviceException subtype, caught by DeviceException handlers; its default text is keyed by this
 * class.
 */
package com.tellafen.crypto.exception;

public class NoDeviceExistException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public NoDeviceExistException() {
	}

	public NoDeviceExistException(String message) {
		super(message);
	}

	public NoDeviceExistException(Throwable cause) {
		super(cause);
	}
}
