/*
 * Holds the SDK's log threshold as an android.util.Log priority, WARN until setLevel changes it.
 */
package com.tellafen.crypto.util;

import android.util.Log;

/**
 * SDK日志级别（取android.util.Log的优先级，0为全部输出）
 */
public class LogUtil {
	private static int level = Log.WARN;

	public static void setLevel(int level) {
		LogUtil.level = level;
	}
}
