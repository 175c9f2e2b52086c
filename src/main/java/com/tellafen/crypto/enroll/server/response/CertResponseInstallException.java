/*
 * Wraps any install failure; its message falls back to ExceptionMessage's text for this class.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.exception.CryptoException;

/**
 * 证书安装异常
 */
public class CertResponseInstallException extends CryptoException {

	public CertResponseInstallException(Exception cause) {
		super(cause);
	}
}
