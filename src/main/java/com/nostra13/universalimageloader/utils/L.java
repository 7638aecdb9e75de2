/*
 * Routes log calls to android.util.Log under ImageLoader.TAG, formatting messages and optional
 * exceptions in one private log method. Two volatile switches, read on every call, gate output:
 * writeLogs silences everything, and writeDebugLogs also gates d.
 */
package com.nostra13.universalimageloader.utils;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Logger
 */
public final class L {
    private static volatile boolean writeDebugLogs = false;
    private static volatile boolean writeLogs = true;

    /**
     * debug 模式,是否允许 写Debug日志
     * 
     * @param writeDebugLogs
     */
    public static void setWriteDebugLogs(boolean writeDebugLogs) {
        L.writeDebugLogs = writeDebugLogs;
    }

    public static void d(String message, Object... args) {
        // Checked before log is called, so disabled debug calls skip formatting entirely.
        if (writeDebugLogs) {
            log(Log.DEBUG, null, message, args);
        }
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void e(Throwable ex) {
        // Passes no args and a null message, so log falls back to ex.getMessage() for the first
        // line.
        log(Log.ERROR, ex, null);
    }
    
    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    private static void log(int priority, Throwable ex, String message, Object... args) {
        if (writeLogs) {
            // Formats only when args were passed, so a bare message containing % is logged as is.
            if (args.length > 0) {
                message = String.format(message, args);
            }

            String log;
            if (ex == null) {
                log = message;
            } else {
                String logMessage = message == null ? ex.getMessage() : message;
                String logBody = Log.getStackTraceString(ex);
                // For example, the message "Load failed" gives "Load failed", then a newline, then
                // the full stack trace.
                log = String.format("%1$s\n%2$s", logMessage, logBody);
            }
            Log.println(priority, ImageLoader.TAG, log);
        }
    }
}
