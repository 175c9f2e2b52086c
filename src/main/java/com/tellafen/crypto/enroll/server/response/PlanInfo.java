/*
 * Plain mutable holder for one pricing plan; every field is a String with a getter and setter and
 * no parsing or checks, so charges and validTime stay as received text. Nothing here fills it from
 * JSON, and nulls are accepted.
 */
package com.tellafen.crypto.enroll.server.response;

/**
 * 计费方案
 */
public class PlanInfo {
	private String planID;
	private String planName;
	private String charges;
	private String validTime;
	private String validTimeUnit;

	public String getPlanID() {
		return planID;
	}
	public void setPlanID(String planID) {
		this.planID = planID;
	}
	public String getPlanName() {
		return planName;
	}
	public void setPlanName(String planName) {
		this.planName = planName;
	}
	public String getCharges() {
		return charges;
	}
	public void setCharges(String charges) {
		this.charges = charges;
	}
	public String getValidTime() {
		return validTime;
	}
	public void setValidTime(String validTime) {
		this.validTime = validTime;
	}
	public String getValidTimeUnit() {
		return validTimeUnit;
	}
	public void setValidTimeUnit(String validTimeUnit) {
		this.validTimeUnit = validTimeUnit;
	}
}
