/*
 * Builds the query for reading selected application fields from acceptNo and columnNames.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 获取申请信息请求，columnNames为逗号分隔的列名
 */
public class GetApplyDataRequest implements UrlParam {
	private String acceptNo;
	private String columnNames;

	public void setAcceptNo(String acceptNo) {
		this.acceptNo = acceptNo;
	}

	public void setColumnNames(String columnNames) {
		this.columnNames = columnNames;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		// columnNames is encoded as one value, so "a,b" is sent as "a%2Cb"; a null list drops the
		// parameter.
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("acceptNo", acceptNo);
		param.addParam("columnNames", columnNames);
		return param.getParam();
	}
}
