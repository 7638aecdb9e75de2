/*
 * Builds a device identifier from phone values the first time it is asked, then caches it for the
 * life of the instance.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;

import java.util.UUID;

public class DeviceId {
	private Context mContext = null;
	private String mDeviceId = null;

	public DeviceId(Context context) {
		mContext = context;
	}

	public String getDeviceId() {
		if (null == mDeviceId) {
			PhoneInfo phoneInfo = new APhoneInfo(mContext);
			String mmci = phoneInfo.getMmci();
			String imei = phoneInfo.getImei();
			// Only when mmci holds fifteen zeros in a row and imei does not is mmci replaced by a
			// hash of imei. mmci must be non-null, because contains is called on it.
			if (!validate(mmci) && validate(imei)) {
				mDeviceId = genUuid(imei) + "_" + imei;
			} else {
				mDeviceId = mmci + "_" + imei;
			}
		}
		return mDeviceId;
	}

	public boolean validate(String id) {
		return !id.contains("000000000000000");
	}

	private String genUuid(String name) {
		String uuid = UUID.nameUUIDFromBytes(name.getBytes()).toString();
		// Drops the four dashes of the 36-character name-based UUID at indexes 8, 13, 18 and 23,
		// leaving 32 hex characters.
		return uuid.substring(0, 8) + uuid.substring(9, 13)
				+ uuid.substring(14, 18) + uuid.substring(19, 23)
				+ uuid.substring(24);
	}
}
