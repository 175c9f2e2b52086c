/*
 * Gathers the six fields of an install request, each set on its own, and renders them as a query
 * string in a fixed order from acceptNo to certReq; CertDownloadRequest reuses it unchanged.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 证书安装请求，certReq为Base64编码的PKCS#10申请
 */
public class CertInstallRequest implements UrlParam {
	private String acceptNo;
	private String checkCode;
	private String certType;
	private String keyType;
	private String signAlgorithm;
	private String certReq;

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

	public void setSignAlgorithm(String signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

	public void setCertReq(String certReq) {
		this.certReq = certReq;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		// Values are URL-encoded, so Base64 characters in certReq such as "+", "/" and "=" go out
		// as "%2B", "%2F" and "%3D"; null fields are omitted.
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("acceptNo", acceptNo);
		param.addParam("checkCode", checkCode);
		param.addParam("certType", certType);
		param.addParam("keyType", keyType);
		param.addParam("signAlgorithm", signAlgorithm);
		param.addParam("certReq", certReq);
		return param.getParam();
	}
}
