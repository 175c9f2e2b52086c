/*
 * DeviceException subtype; without a message its text is ExceptionMessage's entry for this class,
 * not DeviceException's.
 */
package com.tellafen.crypto.exception;

public class FormatDeviceException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public FormatDeviceException() {
	}

	public FormatDeviceException(String message) {
		super(message);
	}

	public FormatDeviceException(Throwable cause) {
		super(cause);
	}
}
