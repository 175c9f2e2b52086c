/*
 * Parses a payment result string into status, memo and result fields with one regex, and requires
 * at least a resultStatus item.
 */
package com.tellafen.crypto.enroll.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付结果：resultStatus={状态码};memo={说明};result={结果}，状态码9000为支付成功
 */
public class Result {
	/**
	 * A value ends at the first } followed by ; or end of input; e.g.
	 * resultStatus={9000};memo={};result={ok} gives status 9000, an empty memo and result ok.
	 */
	private static final Pattern ITEM = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(;|$)");
	private String resultStatus;
	private String memo;
	private String result;

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}

	public boolean isSuccess() {
		return "9000".equals(resultStatus);
	}

	public static Result parse(String str) throws ResultDataParseException {
		Result r = new Result();
		if (str != null) {
			Matcher m = ITEM.matcher(str);
			// A name that appears twice keeps its last value.
			while (m.find()) {
				if (m.group(1).equals("resultStatus")) {
					r.resultStatus = m.group(2);
				} else if (m.group(1).equals("memo")) {
					r.memo = m.group(2);
				} else {
					r.result = m.group(2);
				}
			}
		}
		// Null input, or input without a resultStatus item, is rejected here.
		if (r.resultStatus == null) {
			throw new ResultDataParseException("支付结果格式错误：" + str);
		}
		return r;
	}
}
