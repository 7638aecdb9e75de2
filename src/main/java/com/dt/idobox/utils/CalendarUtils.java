package com.dt.idobox.utils;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;

/** The weekday notification's texts: week day, day of month, and the Chinese (lunar) day. */
public class CalendarUtils {
	private static final String[] WEEK = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
	private static final String[] DIGIT = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
	private static final String[] MONTH = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};

	private final ChineseCalendar chinese;

	public CalendarUtils(Date date) {
		chinese = new ChineseCalendar(date);
	}

	/** e.g. "周一", for a time in epoch seconds */
	public static String getWeekTime(long time) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus 1 indexes WEEK from 周日. The Calendar
		// uses the default time zone.
		return WEEK[calendar(time).get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** the day of the month, e.g. "13", for a time in epoch seconds */
	public static String getDayTime(long time) {
		return String.valueOf(calendar(time).get(Calendar.DAY_OF_MONTH));
	}

	/** the lunar day, e.g. "初五", "廿三"; its month's name on the first, e.g. "腊月", "闰四月" */
	public String getChinaDayString() {
		int day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
		if (day == 1) {
			String leap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "";
			// MONTH is 0-based here: 0 gives 正 and 11 gives 腊, so "腊月" is the twelfth month.
			return leap + MONTH[chinese.get(ChineseCalendar.MONTH)] + "月";
		}
		if (day <= 10) {
			return "初" + DIGIT[day - 1];
		}
		if (day < 20) {
			// Day 15 gives DIGIT[4], so "十五".
			return "十" + DIGIT[day - 11];
		}
		if (day == 20) {
			return "二十";
		}
		if (day < 30) {
			// Day 23 gives DIGIT[2], so "廿三".
			return "廿" + DIGIT[day - 21];
		}
		return "三十";
	}

	private static Calendar calendar(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time * 1000);
		return calendar;
	}
}
