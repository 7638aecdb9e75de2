/*
 * Reads distribution-channel values from the app's manifest meta-data and builds or starts intents
 * that open a market details page. The three getters follow one pattern: they fetch
 * ApplicationInfo with GET_META_DATA and return "" when the key is absent or the lookup throws.
 * is360 and isGooglePlay compare getUmengChannel's result with fixed strings. The jump and appRate
 * methods start their intent and report failure with a toast or a false return, while the get
 * methods return the intent, or null, for the caller to start.
 */
package com.dt.idobox.mgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.dt.idobox.R;
import com.dt.idobox.global.GlobalConfigMgr;

public class ChannelMgr {
	/**
	 * 渠道统计ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getBranchLibID(Context context) {
		String libID = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A meta-data value written as a number comes back as an Integer, so both types are
			// accepted; e.g. 1001 becomes "1001". Any other type leaves "". With no meta-data at
			// all, metaData is null, and the resulting exception is caught so "" is returned.
			Object channelConfig = appInfo.metaData.get("ido_LIBID");
			if (channelConfig instanceof Integer) {
				libID = appInfo.metaData.getInt("ido_LIBID") + "";
			} else if (channelConfig instanceof String) {
				libID = appInfo.metaData.getString("ido_LIBID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return libID;
	}

	/**
	 * UMENG 的渠道标识
	 * 
	 * @param context
	 * @return
	 */
	public static String getUmengChannel(Context context) {
		String umengChannel = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object channelConfig = appInfo.metaData.get("UMENG_CHANNEL");
			if (channelConfig instanceof Integer) {
				umengChannel = appInfo.metaData.getInt("UMENG_CHANNEL") + "";
			} else if (channelConfig instanceof String) {
				umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return umengChannel;
	}

	/**
	 * UMENG 的 AppKey
	 */
	public static String getUmengKey(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The defaulted getString returns "" when the key is missing and also when the value
			// is not a String, such as a numeric Integer, unlike the two readers above.
			return appInfo.metaData.getString("UMENG_APPKEY", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static boolean is360(Context context) {
		try {
			String channel = getUmengChannel(context);
			// The match is exact and case-sensitive, and the "" from a failed lookup never
			// matches.
			if ("360".equals(channel)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isGooglePlay(Context context) {
		try {
			String channel = getUmengChannel(context);
			if ("googleplay".equals(channel)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static Intent getJump2Googleplay(Context context, String pkg) {
		try {
			// The prefix comes from a string resource and pkg is appended without encoding. The
			// intent is only built here; starting it is left to the caller.
			final String url = context.getString(R.string.ido_market_request_url_prefix) + pkg;
			final Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			return intent;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void jump2GooglePlay(Context context, String pkg) {
		final String url = context.getString(R.string.ido_market_request_url_prefix) + pkg;
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Only startActivity is guarded: if nothing can handle the URI a toast is shown, while an
		// exception from the resource lookup above reaches the caller.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @Description 到应用商店主页
	 */
	public static boolean jumpMarket(String pkgName, String activityName, String entryName, Context context) {
		try {
			// Takes the launch intent of pkgName, points it at activityName and sets a market
			// details URI for entryName. If the package has no launch intent, the resulting null
			// access is caught and false is returned.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			intent.setComponent(new ComponentName(pkgName, activityName));
			intent.setData(Uri.parse("market://details?id=" + entryName));
			context.startActivity(intent);
			return true;
		} catch (Exception ee) {
			ee.printStackTrace();
			return false;
		}
	}

	public static Intent getMarket(String pkgName, String activityName, String entryName, Context context) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
			intent.setComponent(new ComponentName(pkgName, activityName));
			intent.setData(Uri.parse("market://details?id=" + entryName));
			return intent;
		} catch (Exception ee) {
			// Built the same way as jumpMarket, but any failure gives null instead of false.
			return null;
		}
	}

	public static void appRate(Context context) {
		// Opens this app's own details page; the overload below takes another package id as entry.
		final String url = "market://details?id=" + context.getPackageName();
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
		}
	}

	public static void appRate(Context context, String entry) {
		final String url = "market://details?id=" + entry;
		final Uri uri = Uri.parse(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
		}
	}

	/** Whether the market has closed the box (GlobalConfigMgr's switch). */
	public static boolean isBoxCloseByMtk(Context context) {
		return GlobalConfigMgr.getSDKCloseByMtk(context);
	}
}
