/*
 * Holds one process-wide Context, which DotAnalytics sets to its application context.
 * getApplicationContext returns null until setApplicationContext has been called.
 */
package com.lanvenor.analytics;

import android.content.Context;

public class ContextHolder {
    // singleton
    private static ContextHolder sInstance;

    private Context mContext;

    /* package */ ContextHolder() {
    }

    public static synchronized ContextHolder getInstance() {
        if (null == sInstance) {
            sInstance = new ContextHolder();
        }

        return sInstance;
    }

    public void setApplicationContext(Context context) {
        mContext = context;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
