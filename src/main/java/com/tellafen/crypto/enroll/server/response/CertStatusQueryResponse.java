/*
 * Reads certStatus as a string; it is kept as text, not parsed to a number, and a missing key
 * raises ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 证书状态查询返回："0"未支付，"1"待审核，"2"待安装，"3"已完成
 */
public class CertStatusQueryResponse {
	private String certStatus;

	public String getCertStatus() {
		return certStatus;
	}

	public static CertStatusQueryResponse parse(JSONObject obj) throws ResponseDataException {
		CertStatusQueryResponse r = new CertStatusQueryResponse();
		try {
			r.certStatus = obj.getString("certStatus");
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
