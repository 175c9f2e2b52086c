/*
 * Wraps a failure while generating a request; built from a cause, its message falls back to
 * ExceptionMessage's text.
 */
package com.tellafen.crypto.enroll.server.request;

import com.tellafen.crypto.exception.CryptoException;

/**
 * 证书申请请求生成异常
 */
public class CertRequestGenerateException extends CryptoException {

	public CertRequestGenerateException() {
		super();
	}

	public CertRequestGenerateException(Exception cause) {
		super(cause);
	}
}
