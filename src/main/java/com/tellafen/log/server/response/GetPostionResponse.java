/*
 * Parses a list of positions from the "records" array, calling Position.parse once per element. It
 * returns null when the array is missing.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.log.server.entity.Position;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPostionResponse {

	private List<Position> records;

	public List<Position> getRecords() {
		return records;
	}

	public void setRecords(List<Position> records) {
		this.records = records;
	}
	
	public static GetPostionResponse parse(JSONObject obj) throws ResponseDataException {
        JSONArray jsonArray = obj.optJSONArray("records");
        if(jsonArray == null){
        	return null;
        }
		try {
			GetPostionResponse form = new GetPostionResponse();
			// For an empty array the result is non-null, but its records field stays null, so
			// callers must check the list too.
			if(jsonArray !=null && jsonArray.length()>0){
				form.records = new ArrayList<Position>();
				for(int i=0;i< jsonArray.length();i++){
					form.records.add(Position.parse(jsonArray.getJSONObject(i)));
				}
			}
			return form;
		} catch (Exception e) {
			// An element that is not an object, or any error from Position.parse, surfaces as
			// ResponseDataException.
			throw new ResponseDataException(e);
		}
    }
}
