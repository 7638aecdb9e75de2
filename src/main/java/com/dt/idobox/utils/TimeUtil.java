package com.dt.idobox.utils;

import java.util.Calendar;

public class TimeUtil {

	/** Whether two times in epoch seconds fall on the same local calendar day. */
	public static boolean checkSameDay(long time1, long time2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(time1 * 1000);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(time2 * 1000);
		// Both the year and the day of year must match. January 1 of different years shares
		// DAY_OF_YEAR 1. The default time zone is used.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
