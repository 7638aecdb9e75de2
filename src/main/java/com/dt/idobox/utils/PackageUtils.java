/*
 * Queries, starts and installs apps through the PackageManager and activity intents. The lookups
 * share one helper that turns an unknown package into null, so isAppInstalled gives false,
 * getVersionCode the caller's default and getVersionName an empty string.
 */
package com.dt.idobox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class PackageUtils {

	public static boolean isAppInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}

	public static int getVersionCode(Context context, String packageName, int defaultCode) {
		PackageInfo info = getPackageInfo(context, packageName);
		return info == null ? defaultCode : info.versionCode;
	}

	public static String getVersionName(Context context, String packageName) {
		PackageInfo info = getPackageInfo(context, packageName);
		return info == null ? "" : info.versionName;
	}

	/** Starts the package's launcher activity; false when it has none. */
	public static boolean startupApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		// Needed because the context may be a service or the application rather than an activity,
		// and starting an activity from such a context without a new task throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}

	/** Hands the APK to the package installer (through the app's FileProvider). */
	public static void installApp(Context context, String path) {
		// The authority must match a FileProvider declared in the manifest as the package name
		// plus ".fileprovider", and the path must lie under its configured folders, or
		// getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI, which it could not read
		// otherwise.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}

	/** The installer; the installed app is then the user's to open from it. */
	public static void installAppAndRunAfterInstall(Context context, String path) {
		installApp(context, path);
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	private static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
