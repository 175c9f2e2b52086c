/*
 * Renders projectID and type as a query string for fetching a form.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 获取申请表单请求
 */
public class GetApplyFormRequest implements UrlParam {
	private String projectID;
	private String type;

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		// The field projectID goes out under the name "projectId", and the server sees only that
		// spelling.
		param.addParam("projectId", projectID);
		param.addParam("type", type);
		return param.getParam();
	}
}
