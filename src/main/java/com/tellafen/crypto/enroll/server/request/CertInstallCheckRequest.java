/*
 * Carries acceptNo and checkCode and renders them, in that order, as a URL query string.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 证书安装认证请求
 */
public class CertInstallCheckRequest implements UrlParam {
	private String acceptNo;
	private String checkCode;

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		// An unset field is left out, so with neither field set the string is empty.
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("acceptNo", acceptNo);
		param.addParam("checkCode", checkCode);
		return param.getParam();
	}
}
