/*
 * Reads and writes single string values in a named private SharedPreferences file. Each write or
 * clear is committed synchronously before the call returns, so a read that follows sees the new
 * value.
 */
package com.tellafen.log.util;

import android.content.Context;

/**
 * 按名称访问SharedPreferences中的字符串配置
 */
public final class ConfigUtil {

	/** 不存在时返回null */
	public static String getString(Context context, String name, String key) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
	}

	/** value为null时删除该项 */
	public static void putString(Context context, String name, String key, String value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void clearConfig(Context context, String name) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
