/*
 * Adds operating system, identifier, locale, time zone, carrier, network, display-metrics and
 * combined-JSON getters to the basic device getters; APhoneInfo implements them.
 */
package com.lanvenor.analytics.deviceinfo;

import android.util.DisplayMetrics;

import org.json.JSONObject;

public interface IPhoneInfo extends IDeviceInfo {
    String getOs();

    String getOsVersion();

    String getImei();

    String getImsi();

    String getMmci();

    String getLocale();

    String getTimeZone();

    String getTimeZoneId();

    String getCarrier();

    String getNetworkType();

    String getIpAddress();

    DisplayMetrics getMetrics();

    JSONObject getPhoneInfo();
}
