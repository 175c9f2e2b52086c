package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class GetLastAttendResponse {

	/**
	 * 1 上班, 2 下班
	 */
	private int type;

	public int getType() {
		return type;
	}

	/**
	 * Returns null when the user has no attendance record (no "type" in the data).
	 */
	public static GetLastAttendResponse parse(JSONObject obj) throws ResponseDataException {
		if (!obj.has("type")) {
			return null;
		}
		try {
			GetLastAttendResponse form = new GetLastAttendResponse();
			form.type = obj.getInt("type");
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
	}
}
