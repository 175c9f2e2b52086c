/*
 * Parses one page of attendance results from JSON. Three scalar values are taken directly, and
 * each element of the records array is handed to Record.parse.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.log.server.entity.Record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAttendListResponse {

	private String userName;
	/**
	 * 考勤异常天数
	 */
	private int badDays;
	private int total;
	private List<Record> records;

	public String getUserName() {
		return userName;
	}

	public int getBadDays() {
		return badDays;
	}

	public int getTotal() {
		return total;
	}

	public List<Record> getRecords() {
		return records;
	}

	/**
	 * records stays null when the page has none.
	 */
	public static GetAttendListResponse parse(JSONObject obj) throws ResponseDataException {
		try {
			GetAttendListResponse form = new GetAttendListResponse();
			form.userName = obj.optString("username");
			form.badDays = obj.optInt("baddays");
			form.total = obj.optInt("total");
			JSONArray jsonArray = obj.optJSONArray("records");
			// The list is created only once a non-empty array is seen, so a missing key and an
			// empty array give the same null result.
			if (jsonArray != null && jsonArray.length() > 0) {
				form.records = new ArrayList<Record>();
				for (int i = 0; i < jsonArray.length(); i++) {
					// A non-object element, or any exception from Record.parse, aborts the whole
					// page as a ResponseDataException. No partial list is returned.
					form.records.add(Record.parse(jsonArray.getJSONObject(i)));
				}
			}
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
	}
}
