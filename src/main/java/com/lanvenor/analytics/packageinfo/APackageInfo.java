/*
 * Reads this app's identity from the PackageManager once, in the constructor, and serves it
 * through plain getters. The constructor fills the package name, the version name and code, the
 * joined signing signatures, and the channel from the UMENG_CHANNEL meta-data entry.
 * getPackageInfo then joins four of those values into one line, separated by Tokener.TAB().
 */
package com.lanvenor.analytics.packageinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.utils.Tokener;

public class APackageInfo extends PackageInfo {
	private String mPackageName;
	private int mVersionCode;
	private String mVersionName;
	/**
	 * Stays "NULL" when the application has no meta-data bundle. If the bundle exists but lacks
	 * the key, String.valueOf turns the missing value into "null".
	 */
	private String mChannelName = "NULL";
	private String mSignature;

	private final static String UMENG_CHANNEL = "UMENG_CHANNEL";

	public APackageInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		StringBuilder signatures = new StringBuilder();
		try {
			mPackageName = context.getPackageName();
			android.content.pm.PackageInfo packageInfo = packageManager
					.getPackageInfo(mPackageName, PackageManager.GET_SIGNATURES);
			mVersionName = packageInfo.versionName;
			mVersionCode = packageInfo.versionCode;
			// Each signature's char string is appended with no separator, so two signers give one
			// long string.
			for (Signature signature : packageInfo.signatures) {
				signatures.append(signature.toCharsString());
			}
			mSignature = signatures.toString();
			applicationInfo = packageManager.getApplicationInfo(mPackageName,
					PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				mChannelName = String.valueOf(applicationInfo.metaData.get(UMENG_CHANNEL));
			}
		} catch (PackageManager.NameNotFoundException e) {
			InternalLog.logError(
					context,
					"AndroidPackageInfo",
					"System information constructed with a context that apparently"
							+ " doesn't exist.", e);
		}
	}

	public String getPackageName() {
		return mPackageName;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}

	public String getChannelName() {
		return mChannelName;
	}

	public String getSignature() {
		return mSignature;
	}

	/**
	 * The order is name, version name, version code, channel; the signature is not included.
	 */
	public String getPackageInfo() {
		return getPackageName() + Tokener.TAB() + getVersionName()
				+ Tokener.TAB() + getVersionCode() + Tokener.TAB()
				+ getChannelName();
	}

}
