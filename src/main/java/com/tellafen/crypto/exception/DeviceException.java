/*
 * CryptoException subtype and parent of DeviceOpenException, FormatDeviceException and
 * NoDeviceExistException, so catching it catches those.
 */
package com.tellafen.crypto.exception;

public class DeviceException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public DeviceException() {
	}

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(Throwable cause) {
		super(cause);
	}
}
