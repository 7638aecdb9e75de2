/*
 * Static helpers on the package manager: whether a package is installed, the app's display label,
 * and launching the system installer on an APK file.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class AppUtils {

    public static boolean isMarketInstalled(Context context, String packageName) {
        try {
            // Any package info found counts as installed, and a missing package lands in the
            // catch.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** Hands the APK to the package installer through the app's FileProvider. */
    public static void installApk(Context context, String path) {
        // The authority must match a FileProvider declared as the package name plus .fileprovider.
        // The file must lie under its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
