/*
 * Collects order fields through setters and joins them into one string of key="value" pairs
 * separated by &. Only the notify URL is URL-encoded; other values go in as given, and an unset
 * field appears as the text null.
 */
package com.tellafen.crypto.enroll.alipay;

import java.net.URLEncoder;

/**
 * 支付订单，getOrderInfo生成待签名的订单信息，支付结果通知发往在线申请服务器
 */
public class Order {
	private String notifyUrl;
	private String outTradeNo;
	private String subject;
	private String body;
	private String totalFee;

	public Order(String onlineUrl) {
		this.notifyUrl = onlineUrl;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}

	public String getOrderInfo() {
		// E.g. outTradeNo A1 and totalFee 0.01 give out_trade_no="A1"&...&total_fee="0.01"&... .
		return "out_trade_no=\"" + outTradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body
				+ "\"&total_fee=\"" + totalFee + "\"&notify_url=\"" + URLEncoder.encode(notifyUrl)
				+ "\"&_input_charset=\"UTF-8\"";
	}
}
