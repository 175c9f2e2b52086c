/*
 * Parses a page of messages and its total count. Each element of the "records" array goes through
 * Message.parse with the caller's type. A reply with no "records" array gives null rather than an
 * object.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.log.server.entity.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMessageResponse {

	private List<Message> records;
	private int total;
	
	public List<Message> getRecords() {
		return records;
	}
	public void setRecords(List<Message> records) {
		this.records = records;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
	public static GetMessageResponse parse(JSONObject obj,int type) throws ResponseDataException {
        JSONArray jsonArray = obj.optJSONArray("records");
        if(jsonArray == null){
        	return null;
        }
		try {
			GetMessageResponse form = new GetMessageResponse();
			// An empty array still yields an object, but its records stay null, so callers must
			// null-check the list even when total is above zero.
			if(jsonArray !=null && jsonArray.length()>0){
				form.records = new ArrayList<Message>();
				for(int i=0;i< jsonArray.length();i++){
					form.records.add(Message.parse(jsonArray.getJSONObject(i),type));
				}
			}
			// total falls back to 0 when the key is absent or not a number.
			form.total = obj.optInt("total",0);
			return form;
		} catch (Exception e) {
			// A failure on any element, such as an entry that is not an object, is rethrown as
			// ResponseDataException.
			throw new ResponseDataException(e);
		}
    }
}
