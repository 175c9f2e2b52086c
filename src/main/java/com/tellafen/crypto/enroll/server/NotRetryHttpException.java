/*
 * HttpException subtype with a fixed message, for requests whose body cannot be sent again.
 */
package com.tellafen.crypto.enroll.server;

/**
 * 请求体无法重发，请求不能重试
 */
public class NotRetryHttpException extends HttpException {

	public NotRetryHttpException() {
		super("请求发送失败，无法重试");
	}
}
