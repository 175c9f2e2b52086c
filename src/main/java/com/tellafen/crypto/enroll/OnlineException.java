/*
 * Exception whose message can be replaced after construction; getMessage prefers detailMessage and
 * falls back to the normal message when it is null.
 */
package com.tellafen.crypto.enroll;

/**
 * 在线申请操作异常，携带服务器或本地给出的提示信息
 */
public class OnlineException extends Exception {
	private String detailMessage;

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	@Override
	public String getMessage() {
		return detailMessage != null ? detailMessage : super.getMessage();
	}
}
