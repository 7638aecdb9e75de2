/*
 * Time helpers with no policy switch: curUTC and ts2UTC always apply the zone shift. The day
 * helpers read a calendar field from the current clock.
 */
package com.lanvenor.analyticsone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static Long curDate() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		return cal.getTimeInMillis();
	}

	/**
	 * Moves the current epoch millis back by the zone offset plus the daylight offset. At UTC+2
	 * with one hour of DST, it goes back 10,800,000 ms.
	 */
	public static Long curUTC() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
		int dstoffset = cal.get(Calendar.DST_OFFSET);
		cal.add(Calendar.MILLISECOND, -(zoneoffset + dstoffset));
		return cal.getTimeInMillis();
	}

	public static Date ts2Date(long mstimestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mstimestamp);
		return cal.getTime();
	}
	
	public static Date ts2UTC(long mstimestamp) {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(mstimestamp);
		int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
		int dstoffset = cal.get(Calendar.DST_OFFSET);
		cal.add(Calendar.MILLISECOND, -(zoneoffset + dstoffset));
		return cal.getTime();
	}

	/**
	 * Returns only the day of the month, 1 to 31, so the same day number in different months gives
	 * the same value.
	 */
	public static int curDateDay() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(DateUtils.curDate());
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Used to key once-per-day events: the year and the day of that year, e.g. 2025347, so the same
	 * day of another month or year differs.
	 */
	public static int curUTCDay() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		// The shifted millis are read back in the device zone. At UTC+8 the day therefore rolls
		// over at 08:00 local time rather than at midnight.
		cal.setTimeInMillis(DateUtils.curUTC());
		return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatDate(long mstimestamp, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		return sdf.format(DateUtils.ts2Date(mstimestamp));
	}
}
