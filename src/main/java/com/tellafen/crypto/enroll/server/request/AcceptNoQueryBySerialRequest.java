/*
 * Builds the parameter string for looking up an accept number by device serial, using
 * BasicUrlParam with a single serialNumber entry.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * 按设备序列号查询受理号请求
 */
public class AcceptNoQueryBySerialRequest implements UrlParam {
	private String serialNumber;

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		BasicUrlParam param = new BasicUrlParam();
		param.addParam("serialNumber", serialNumber);
		return param.getParam();
	}
}
