package com.lanvenor.analytics.userinfo;

import android.content.Context;
import android.provider.Settings;

/**
 * The id of this app on this device: the package name and the device's ANDROID_ID, or the
 * placeholder where the device gives none.
 */
public class AppId {
	private Context mContext = null;
	private String mAppId = null;

	public AppId(Context context) {
		mContext = context;
	}

	public String getAppId() {
		// The id is computed once and then cached for this instance.
		if (null == mAppId) {
			String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if ((androidId == null) || androidId.equals("")) {
				// Devices without an ANDROID_ID all get this same value, so their ids collide for
				// a package.
				androidId = "000000000000000";
			}
			// Package com.example with id abc gives "com.example_abc".
			mAppId = mContext.getPackageName() + "_" + androidId;
		}
		return mAppId;
	}
}
