/*
 * Holds three callback fields set by the caller and turns them into a URL query string through
 * BasicUrlParam.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 证书安装回调请求
 */
public class CertInstallCallBackRequest implements UrlParam {
	private String acceptNo;
	private String errorMsg;
	private String isSuccess;

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setIsSuccess(String isSuccess) {
		this.isSuccess = isSuccess;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		// Fields never set stay null and are dropped, so with only acceptNo set the result is just
		// "?acceptNo=...".
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("acceptNo", acceptNo);
		param.addParam("errorMsg", errorMsg);
		param.addParam("isSuccess", isSuccess);
		return param.getParam();
	}
}
