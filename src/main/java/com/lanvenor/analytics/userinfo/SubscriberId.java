package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;

/**
 * The SIM's subscriber id (IMSI), or the placeholder without one.
 */
public class SubscriberId {
	private Context mContext = null;

	public SubscriberId(Context context) {
		mContext = context;
	}

	public String getSubscriberId() {
		// A new APhoneInfo is made on each call; nothing is cached.
		return new APhoneInfo(mContext).getImsi();
	}
}
