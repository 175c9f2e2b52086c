/*
 * Reads acceptNo from a JSON object; any failure, including a missing key or a null object,
 * surfaces as ResponseDataException with the original message.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 受理号查询返回
 */
public class AcceptNoQueryResponse {
	private String acceptNo;

	public String getAcceptNo() {
		return acceptNo;
	}

	public static AcceptNoQueryResponse parse(JSONObject obj) throws ResponseDataException {
		AcceptNoQueryResponse r = new AcceptNoQueryResponse();
		try {
			r.acceptNo = obj.getString("acceptNo");
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
