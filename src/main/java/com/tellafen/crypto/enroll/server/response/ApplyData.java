/*
 * Immutable pair of one column name and its value, built by ApplyDataResponse from each applyDatas
 * item.
 */
package com.tellafen.crypto.enroll.server.response;

/**
 * 一项申请信息
 */
public class ApplyData {
	private String columnName;
	private String columnData;

	public ApplyData(String columnName, String columnData) {
		this.columnName = columnName;
		this.columnData = columnData;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnData() {
		return columnData;
	}
}
