/*
 * Reads the required acceptNo string from a response's data object.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 受理号查询返回
 */
public class AcceptNoQueryBySerialResponse {
	private String acceptNo;

	public String getAcceptNo() {
		return acceptNo;
	}

	public static AcceptNoQueryBySerialResponse parse(JSONObject obj) throws ResponseDataException {
		AcceptNoQueryBySerialResponse r = new AcceptNoQueryBySerialResponse();
		try {
			// A missing key makes getString throw; it is rethrown as ResponseDataException
			// carrying only the message, not the original exception.
			r.acceptNo = obj.getString("acceptNo");
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
