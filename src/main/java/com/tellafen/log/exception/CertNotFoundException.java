package com.tellafen.log.exception;

/** The signing certificate stored at login is no longer found on any device. */
public class CertNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public CertNotFoundException(String message) {
		super(message);
	}
}
