/*
 * Turns the items array into a name-to-type map in array order.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 申请表单返回：表单项名称及其类型（1字符串项，2文件项，与RequestForm一致）
 */
public class ApplyFormResponse {
	private Map<String, Integer> items;

	public Map<String, Integer> getItems() {
		return items;
	}

	public static ApplyFormResponse parse(JSONObject obj) throws ResponseDataException {
		ApplyFormResponse r = new ApplyFormResponse();
		try {
			JSONArray array = obj.getJSONArray("items");
			r.items = new LinkedHashMap<String, Integer>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// A repeated name keeps its first position but takes the later type, so
				// [{a,1},{a,2}] yields {a=2}; a missing name or type aborts the parse.
				r.items.put(item.getString("name"), item.getInt("type"));
			}
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
