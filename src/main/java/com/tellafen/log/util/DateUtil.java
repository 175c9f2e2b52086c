/*
 * Converts dates between text patterns and builds display strings for send times, work hours,
 * weekdays and durations. Parsing goes through parse(), which returns null instead of throwing,
 * and callers turn that null into "", the raw text or the current time. Every pattern passes
 * through format(), so any 'k' in a caller's pattern means a 0-23 hour.
 */
package com.tellafen.log.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期格式转换，解析失败时不抛出异常
 */
public class DateUtil {
	/**
	 * Ordered Monday first, so getWeekStr can map 1..7 onto indexes 0..6.
	 */
	private static final String[] WEEKS = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	/** 当前时间 */
	public static String formatDate(String pattern) {
		return format(pattern).format(new Date());
	}

	/** 把fromPattern格式的value转为toPattern格式，无法解析时返回"" */
	public static String formatDate(String toPattern, String fromPattern, String value) {
		Date date = parse(fromPattern, value);
		return date == null ? "" : format(toPattern).format(date);
	}

	/** month从0开始（同DatePicker） */
	public static String formatDate(String pattern, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// Without clear(), the hour, minute, second and millisecond of "now" would stay in the
		// calendar and show up in any pattern that prints the time.
		calendar.clear();
		calendar.set(year, month, day);
		return format(pattern).format(calendar.getTime());
	}

	/** 无法解析时返回当前时间 */
	public static Calendar getCalendar(String pattern, String value) {
		Calendar calendar = Calendar.getInstance();
		Date date = parse(pattern, value);
		if (date != null) {
			calendar.setTime(date);
		}
		return calendar;
	}

	/** 发送时间：今天只显示时分，昨天显示"昨天 时分"，今年显示月日时分，更早显示年月日 */
	public static String formatSendDate(String pattern, String time) {
		Date date = parse(pattern, time);
		if (date == null) {
			return time == null ? "" : time;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Calendar today = Calendar.getInstance();
		String out;
		// The year is checked first. On January 1st, a date of December 31st of the previous year
		// therefore shows as "yyyy-MM-dd" and not as "昨天": its DAY_OF_YEAR, 365, never equals 1 -
		// 1.
		if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)) {
			out = "yyyy-MM-dd";
		} else if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			out = "kk:mm";
		} else if (c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1) {
			out = "昨天 kk:mm";
		} else {
			out = "MM-dd kk:mm";
		}
		return format(out).format(date);
	}

	/** 工作时长（分钟数）转为小时，如"8.5小时" */
	public static String getHourStr(String worktime) {
		try {
			// Example: "510" gives 510 / 60.0 = 8.5, so the result is "8.5小时". A null or
			// non-numeric value throws NullPointerException or NumberFormatException, which this
			// catch turns into "".
			return String.format("%.1f小时", Integer.parseInt(worktime.trim()) / 60.0);
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** 1为周一，7为周日 */
	public static String getWeekStr(int day) {
		// Example: day 1 gives (1 + 6) % 7 = 0, which is 周一. Day 7 gives 13 % 7 = 6, which is 周日.
		return WEEKS[(day + 6) % 7];
	}

	/** 时长（毫秒）转为"x天x小时x分钟" */
	public static String formatTime(long millis) {
		// Example: 90,061,000 ms is 1501 minutes. 1501 / 1440 gives "1天". 1501 % 1440 = 61 gives
		// "1小时". 1501 % 60 = 1 gives "1分钟". Exactly 1440 minutes prints only "1天".
		long minutes = millis / 60000;
		if (minutes <= 0) {
			return "不到1分钟";
		}
		StringBuilder sb = new StringBuilder();
		if (minutes >= 1440) {
			sb.append(minutes / 1440).append("天");
		}
		if (minutes % 1440 >= 60) {
			sb.append(minutes % 1440 / 60).append("小时");
		}
		if (minutes % 60 > 0) {
			sb.append(minutes % 60).append("分钟");
		}
		return sb.toString();
	}

	/** 格式中的k是0-23时（同android.text.format.DateFormat），零点不显示为24点 */
	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern.replace('k', 'H'));
	}

	private static Date parse(String pattern, String value) {
		if (value == null) {
			return null;
		}
		// A new SimpleDateFormat is built on every call, so no formatter instance is shared
		// between threads.
		try {
			return format(pattern).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
