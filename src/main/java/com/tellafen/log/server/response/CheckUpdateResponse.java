/*
 * Reads an update-check reply from JSON into four read-only values, which only parse sets.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CheckUpdateResponse {

	/**
	 * 1 有新版本
	 */
	private int isUpdate;
	/**
	 * 1 强制更新
	 */
	private int forceUpdate;
	private String downloadURL;
	private String description;

	public int getIsUpdate() {
		return isUpdate;
	}

	public int getForceUpdate() {
		return forceUpdate;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public String getDescription() {
		return description;
	}

	public static CheckUpdateResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			CheckUpdateResponse form = new CheckUpdateResponse();
			// optInt and optString do not throw on a missing key. An absent flag reads as 0, which
			// marks neither a new version nor a forced update, and an absent text reads as the
			// empty string.
			form.isUpdate = obj.optInt("isupdate");
			form.forceUpdate = obj.optInt("forceupdate");
			form.downloadURL = obj.optString("downloadurl");
			form.description = obj.optString("description");
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
	}
}
