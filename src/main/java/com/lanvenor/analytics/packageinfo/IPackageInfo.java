/*
 * Read-only view of an app's package name, version, channel and signature, plus one joined
 * summary.
 */
package com.lanvenor.analytics.packageinfo;

public interface IPackageInfo {
	public String getPackageName();

	public int getVersionCode();

	public String getVersionName();
	
	public String getChannelName();
	
	public String getSignature();
	
	public String getPackageInfo();

}
