/*
 * Reads a contacts reply into a modified flag, an update time and the whole raw JSON text. The
 * time and the text are filled only when the flag is true. Otherwise both stay null, and callers
 * must check isModified first.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class GetContactsResponse {
	private boolean modified; 
	/**
	 * 更新时间
	 */
	private String updatedTime;
	/**
	 * 包裹JSON信息
	 */
	private String json;
	
	public boolean isModified() {
		return modified;
	}
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public String getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(String updatedTime) {
		this.updatedTime = updatedTime;
	}
	
	public String getJson() {
		return json;
	}
	public void setJson(String json) {
		this.json = json;
	}
	
	
	public static GetContactsResponse parse(JSONObject obj) throws ResponseDataException {
    	try {
			GetContactsResponse form = new GetContactsResponse();
			// optBoolean yields false when "modified" is absent or not a boolean, so such a reply
			// reads as unchanged.
			form.setModified(obj.optBoolean("modified"));
			if(form.modified){
				form.setUpdatedTime(obj.optString("updatedtime"));
				// The complete object is kept as text, so callers get every key, not just the
				// update time.
				form.setJson(obj.toString());
			}
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
    }
}
