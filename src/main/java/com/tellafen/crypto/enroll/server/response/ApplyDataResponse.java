/*
 * Turns the applyDatas array into ApplyData entries in array order.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 申请信息返回
 */
public class ApplyDataResponse {
	private List<ApplyData> applyDatas;

	public List<ApplyData> getApplyDatas() {
		return applyDatas;
	}

	public static ApplyDataResponse parse(JSONObject obj) throws ResponseDataException {
		ApplyDataResponse r = new ApplyDataResponse();
		try {
			// An absent or non-array applyDatas, or any item lacking columnName or columnData,
			// fails the whole parse with ResponseDataException; an empty array gives an empty
			// list.
			JSONArray array = obj.getJSONArray("applyDatas");
			r.applyDatas = new ArrayList<ApplyData>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				r.applyDatas.add(new ApplyData(item.getString("columnName"), item.getString("columnData")));
			}
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
}
