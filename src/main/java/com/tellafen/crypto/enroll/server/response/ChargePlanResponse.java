/*
 * Builds a ChargePlanResponse from a JSON object, reading a plan list when type is "0" and a
 * licence count otherwise. parse drives the work and calls parseValue for the array, and any
 * failure is rethrown as ResponseDataException carrying only the original message.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePlanResponse {
	private String type;
	private List<PlanInfo> planInfo;
	private int lisenceNum;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public List<PlanInfo> getPlanInfo() {
		return planInfo;
	}
	public void setPlanInfo(List<PlanInfo> planInfo) {
		this.planInfo = planInfo;
	}
	public int getLisenceNum() {
		return lisenceNum;
	}
	public void setLisenceNum(int lisenceNum) {
		this.lisenceNum = lisenceNum;
	}
	
	/**
	 * Only the field for the chosen branch is set: with type "0" lisenceNum stays 0, and otherwise
	 * planInfo stays null. The comparison is exact, so "00" takes the count branch.
	 */
	public static ChargePlanResponse parse(JSONObject obj) throws ResponseDataException {
		ChargePlanResponse r = new ChargePlanResponse();
		try {
			r.setType(obj.getString("type"));
			if(r.getType().equals("0")) {
				r.setPlanInfo(parseValue(obj.getJSONArray("planInfo")));
			} else {
				r.setLisenceNum(obj.getInt("lisenceNum"));
			}
		} catch (Exception e) {
			throw new ResponseDataException(e.getMessage());
		}
		return r;
	}
	
	private static List<PlanInfo> parseValue(JSONArray obj) throws JSONException {
		try {
			List<PlanInfo> planInfos = new ArrayList<PlanInfo>();
			// Each element must be an object with planId, planName, charges, validTime and
			// validTimeUnit keys, and one missing key aborts the whole list.
			for (int i = 0; i < obj.length(); i++) {
				PlanInfo info = new PlanInfo();
				JSONObject item = obj.getJSONObject(i);
				info.setPlanID(item.getString("planId"));
				info.setPlanName(item.getString("planName"));
				info.setCharges(item.getString("charges"));
				info.setValidTime(item.getString("validTime"));
				info.setValidTimeUnit(item.getString("validTimeUnit"));
				planInfos.add(info);
			}
			return planInfos;
		} catch (JSONException e) {
			throw e;
		}
	}
}
