/*
 * Reads acceptNo from the data object; a missing key or other JSON error becomes
 * ResponseDataException with the underlying message only.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 证书申请返回，受理号前两位为业务编码
 */
public class CertApplyResponse {
	private String acceptNo;

	public String getAcceptNo() {
		return acceptNo;
	}

	public static CertApplyResponse parse(JSONObject obj) throws ResponseDataException {
		CertApplyResponse r = new CertApplyResponse();
		try {
			r.acceptNo = obj.getString("acceptNo");
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
