/*
 * Checked exception for malformed server data, built from either a message or an underlying cause.
 */
package com.tellafen.crypto.enroll.server;

/**
 * 服务器返回的数据格式错误
 */
public class ResponseDataException extends Exception {

	public ResponseDataException(String message) {
		super(message);
	}

	public ResponseDataException(Throwable cause) {
		super(cause);
	}
}
