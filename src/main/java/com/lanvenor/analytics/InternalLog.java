package com.lanvenor.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's own log: debug lines only while the policy's EnableDebugLogging is on, errors always.
 */
public class InternalLog {

    public static void logDebug(Context context, String tag, String message) {
        // The policy is looked up on each call. A null policy means no debug lines, while errors
        // are always logged.
        PolicyParser policy = PolicyParser.getInstance(context);
        if (policy != null && policy.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void logError(Context context, String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(Context context, String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
    }
}
