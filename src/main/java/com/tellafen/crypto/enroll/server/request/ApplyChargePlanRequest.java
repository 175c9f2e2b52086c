/*
 * Builds the parameter string for a payment confirmation from the accept number and the plan ID.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 支付确认请求
 */
public class ApplyChargePlanRequest implements UrlParam {
	private String acceptNo;
	private String planID;

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setPlanID(String planID) {
		this.planID = planID;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("acceptNo", acceptNo);
		// The parameter key is spelled planId, unlike the field name planID.
		param.addParam("planId", planID);
		return param.getParam();
	}
}
