/*
 * Checked exception carrying only a message that describes the unparsable payment result.
 */
package com.tellafen.crypto.enroll.alipay;

/**
 * 支付结果解析异常
 */
public class ResultDataParseException extends Exception {

	public ResultDataParseException(String message) {
		super(message);
	}
}
