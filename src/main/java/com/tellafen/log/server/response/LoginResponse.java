/*
 * Parses a login reply into its user id alone. A missing userid key yields the empty string rather
 * than null, since optString does not throw.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class LoginResponse {

	/**
	 * "-1" 证书未绑定用户
	 */
	private String userID;

	public String getUserID() {
		return userID;
	}

	public static LoginResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			LoginResponse form = new LoginResponse();
			form.userID = obj.optString("userid");
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
	}
}
