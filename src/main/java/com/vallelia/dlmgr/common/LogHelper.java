/*
 * Writes debug messages to the Android log; a null message logs as "null".
 */
package com.vallelia.dlmgr.common;

import android.util.Log;

public class LogHelper {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
