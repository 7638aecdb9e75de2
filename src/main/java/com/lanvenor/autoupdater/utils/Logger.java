/*
 * Thin wrapper that writes warnings to the Android log.
 */
package com.lanvenor.autoupdater.utils;

import android.util.Log;

public class Logger {

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
