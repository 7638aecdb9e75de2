package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;

/**
 * The mobile id kept per subscriber: the phone's IMEI, or the placeholder without one.
 */
public class DefaultId {
	private Context mContext = null;

	public DefaultId(Context context) {
		mContext = context;
	}

	public String getDefaultId() {
		// A new APhoneInfo is made on each call, and nothing is cached.
		return new APhoneInfo(mContext).getImei();
	}
}
