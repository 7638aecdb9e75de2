package com.lanvenor.analytics;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;

/**
 * The system columns of an error event: the phone's OS, device and screen as JSON.
 */
class SystemInfo {

    public static String getSystemInfo(Context context) {
        // A new APhoneInfo is made on each call, so the values are read fresh.
        return new APhoneInfo(context).getPhoneInfo().toString();
    }
}
