/*
 * Small string helpers for null/empty checks, comma joining and human-readable byte sizes.
 */
package com.tellafen.log.util;

import java.util.List;

public final class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** 以","连接各项（无空格），列表为null时返回"" */
	public static String getListString(List<?> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (Object o : list) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				// append(Object) writes a null element as the text "null".
				sb.append(o);
			}
		}
		return sb.toString();
	}

	/** 字节数转为B/KB/MB/GB表示 */
	public static String getReadableSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double size = bytes / 1024.0;
		int i = 0;
		// Example: 1536 gives 1.5, printed as "1.5KB". 1048576 divides twice and prints "1.0MB".
		// GB is the last unit, so 2^40 bytes prints "1024.0GB".
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return String.format("%.1f%s", size, units[i]);
	}
}
