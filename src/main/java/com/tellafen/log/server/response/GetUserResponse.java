/*
 * Holds one user's profile as read from a server JSON object: id, name, mobile phone, identity
 * card number, certificate CN, project id and department name. parse copies each value from its
 * lowercase key into the matching field. The getters and setters only store and return these
 * values, with no checks.
 */
package com.tellafen.log.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class GetUserResponse {

	private String userId;
	private String name;
	/**
	 * 手机
	 */
	private String mobilephone;
	/**
	 * 身份证号
	 */
	private String identityCard;
	/**
	 * Filled from the "certcn" key.
	 */
	private String certCN;
	/**
	 * Filled from the "projectid" key.
	 */
	private String projectId;
	/**
	 * 部门
	 */
	private String divName;
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobilephone() {
		return mobilephone;
	}

	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}

	public String getIdentityCard() {
		return identityCard;
	}

	public void setIdentityCard(String identityCard) {
		this.identityCard = identityCard;
	}

	public String getCertCN() {
		return certCN;
	}

	public void setCertCN(String certCN) {
		this.certCN = certCN;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getDivName() {
		return divName;
	}

	public void setDivName(String divName) {
		this.divName = divName;
	}

	public static GetUserResponse parse(JSONObject obj) throws ResponseDataException {
    	try {
			GetUserResponse form = new GetUserResponse();
			// optString returns an empty string for a missing key, so after parse none of these
			// fields is null. Callers should test for empty rather than null to spot absent data.
			form.setUserId(obj.optString("userid"));
			form.setName(obj.optString("name"));
			form.setMobilephone(obj.optString("mobilephone"));
			// The identity card number is personal data and is kept here as plain text.
			form.setIdentityCard(obj.optString("identitycard"));
			form.setCertCN(obj.optString("certcn"));
			form.setProjectId(obj.optString("projectid"));
			form.setDivName(obj.optString("divname"));
			return form;
		} catch (Exception e) {
			throw new ResponseDataException(e);
		}
    }
}
