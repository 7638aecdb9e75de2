/*
 * Clock helpers that return the current time, day numbers and formatted dates. Each UTC variant
 * falls back to the plain local variant whenever PolicyParser.ENABLE_UTC is false. Day values are
 * plain ints, so callers can compare two days with ==.
 */
package com.lanvenor.analytics.utils;

import com.lanvenor.analytics.PolicyParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/**
	 * The Locale only sets calendar conventions; getTimeInMillis gives the same epoch milliseconds
	 * either way.
	 */
	public static Long curDate() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		return cal.getTimeInMillis();
	}
	
	public static Long curUTC() {
		Long res;
		if (!PolicyParser.ENABLE_UTC) {
			res = curDate();
		} else {
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
			int dstoffset = cal.get(Calendar.DST_OFFSET);
			// Subtracts the zone and daylight offsets from epoch millis, so the result is shifted
			// rather than a true instant. At UTC+8 with no DST it is 28,800,000 ms earlier.
			cal.add(Calendar.MILLISECOND, -(zoneoffset + dstoffset));
			res = cal.getTimeInMillis();
		}
		return res;
	}

	public static Date ts2Date(long mstimestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mstimestamp);
		return cal.getTime();
	}
	
	public static Date ts2UTC(long mstimestamp) {
		Date res;
		if (!PolicyParser.ENABLE_UTC) {
			res = ts2Date(mstimestamp);
		} else {
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			cal.setTimeInMillis(mstimestamp);
			int zoneoffset = cal.get(Calendar.ZONE_OFFSET);
			int dstoffset = cal.get(Calendar.DST_OFFSET);
			// Same shift as curUTC, but it uses the offsets in effect at the given timestamp, not
			// those in effect now.
			cal.add(Calendar.MILLISECOND, -(zoneoffset + dstoffset));
			res = cal.getTime();
		}
		return res;
	}

	/**
	 * The year and the day of that year, e.g. 2025347, so the same day of another month differs.
	 */
	public static int curDateDay() {
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(curDate());
		return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
	}
	
	/**
	 * Year and day of year of the shifted clock, read back in the local zone.
	 */
	public static int curUTCDay() {
		int res;
		if (!PolicyParser.ENABLE_UTC) {
			res = curDateDay();
		} else {
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			cal.setTimeInMillis(curUTC());
			res = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
		}
		return res;
	}

	public static String formatDate(long mstimestamp, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		// Formats in the device's default time zone, since ts2Date applies no shift.
		return sdf.format(ts2Date(mstimestamp));
	}
}
