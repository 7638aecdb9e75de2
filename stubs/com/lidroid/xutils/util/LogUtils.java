// Stand-in for xUtils 2's LogUtils (com.lidroid.xutils, not served): the two log calls used, to android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    /**
     * A fixed tag, unlike xUtils, which builds it from the calling class and method.
     */
    private static final String TAG = "xUtils";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
