/*
 * DeviceException subtype, so a handler for DeviceException catches it; constructors forward
 * unchanged.
 */
package com.tellafen.crypto.exception;

public class DeviceOpenException extends DeviceException {
	private static final long serialVersionUID = 1L;

	public DeviceOpenException() {
	}

	public DeviceOpenException(String message) {
		super(message);
	}

	public DeviceOpenException(Throwable cause) {
		super(cause);
	}
}
