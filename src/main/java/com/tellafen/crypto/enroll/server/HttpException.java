/*
 * Checked exception for network failures; both constructors pass only the message to Exception.
 */
package com.tellafen.crypto.enroll.server;

/**
 * 网络异常（连接失败、超时或http状态码不为200）
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(int status, String message) {
		super(message);
	}
}
