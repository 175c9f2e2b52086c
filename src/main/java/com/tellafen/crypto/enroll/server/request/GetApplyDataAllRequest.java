/*
 * Renders acceptNo alone as "?acceptNo=..." through BasicUrlParam, or an empty string when it is
 * null; unlike GetApplyDataRequest it names no columns.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 获取全部申请信息请求
 */
public class GetApplyDataAllRequest implements UrlParam {
	private String acceptNo;

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("acceptNo", acceptNo);
		return param.getParam();
	}
}
