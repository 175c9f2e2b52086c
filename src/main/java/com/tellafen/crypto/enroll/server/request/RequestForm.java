/*
 * Stores form items in two LinkedHashMaps keyed alike, one for each item's kind and one for its
 * text, both in first-insertion order.
 */
package com.tellafen.crypto.enroll.server.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 在线申请表单，每项为字符串项（类型1）或文件项（类型2，值为文件路径）
 */
public class RequestForm {
	private static final int STRING_ITEM = 1;
	private static final int FILE_ITEM = 2;
	private Map<String, Integer> types = new LinkedHashMap<String, Integer>();
	private Map<String, String> values = new LinkedHashMap<String, String>();

	/** 设置字符串项，null按空串处理 */
	public void SetStringItem(String key, String value) {
		// Setting an existing key again replaces its kind and value but keeps its first position.
		types.put(key, STRING_ITEM);
		values.put(key, value == null ? "" : value);
	}

	/** 设置文件项 */
	public void SetFileItem(String key, String filePath) {
		types.put(key, FILE_ITEM);
		values.put(key, filePath);
	}

	public Set<String> keySet() {
		return types.keySet();
	}

	public int getItemType(String key) {
		// An unknown key gives null, and unboxing that to int throws NullPointerException.
		return types.get(key);
	}

	public String getStringItem(String key) {
		return values.get(key);
	}

	public String getFilePath(String key) {
		return values.get(key);
	}
}
