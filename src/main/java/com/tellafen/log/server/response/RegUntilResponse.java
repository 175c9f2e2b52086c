/*
 * Reads a registration reply into an accept number and a division id. Each comes from a lowercase
 * key through optString, so a missing key becomes an empty string, not null.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class RegUntilResponse {

	private String acceptNo;
	private String divId;
	


	/**
	 * The accessors are spelled Divid while the field is divId; this matters for any code that
	 * finds them by reflection.
	 */
	public String getDivid() {
		return divId;
	}



	public void setDivid(String divid) {
		this.divId = divid;
	}



	public String getAcceptNo() {
		return acceptNo;
	}



	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}



	public static RegUntilResponse parse(JSONObject obj) throws ResponseDataException {
    	try {
			RegUntilResponse form = new RegUntilResponse();
			form.setAcceptNo(obj.optString("acceptno"));
			form.setDivid(obj.optString("divid"));
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
    }
}
