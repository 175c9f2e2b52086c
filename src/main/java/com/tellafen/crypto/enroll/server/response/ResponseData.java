/*
 * Splits a server reply into success flag, message and data object.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

/**
 * 服务器返回报文：{"success":"true","msg":"...","data":{...}}，success不为"true"时msg为错误提示
 */
public class ResponseData {
	private String success;
	private String msg;
	private JSONObject data;

	public String getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public JSONObject getData() {
		return data;
	}

	public static ResponseData parse(JSONObject obj) throws ResponseDataException {
		ResponseData r = new ResponseData();
		try {
			// A missing success or msg becomes "", and a missing or non-object data becomes null,
			// so callers must test getSuccess and a null data.
			r.success = obj.optString("success");
			r.msg = obj.optString("msg");
			r.data = obj.optJSONObject("data");
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
