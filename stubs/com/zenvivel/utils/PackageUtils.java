// Stand-in for the maker's com.zenvivel.utils.PackageUtils (its library is not here): installed
// packages through PackageManager, an APK checked by parsing it, and the installer started through
// the app's FileProvider (com.cybeno.flashlight.fileprovider) with request code 888.
package com.zenvivel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PackageUtils {
    private static final int REQUEST_INSTALL = 888;

    public static boolean isPkgInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startupApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return;
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Whether the file is an APK that the package manager can parse. */
    public static boolean checkApkValidity(Context context, String path) {
        return context.getPackageManager().getPackageArchiveInfo(path, 0) != null;
    }

    /** Starts the installer for the APK at path; its result comes to the activity with request code 888. */
    public static void installAppFroResult(Activity activity, String path) {
        Uri uri = FileProvider.getUriForFile(activity, "com.cybeno.flashlight.fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, REQUEST_INSTALL);
    }

    public static List<String> getAllInstallAppPackageName(Context context) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) names.add(info.packageName);
        return names;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static boolean isMaker(String... makers) {
        String maker = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        for (String m : makers) if (maker.equals(m)) return true;
        return false;
    }

    static void openMarket(Activity activity, String marketPackage, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                .setPackage(marketPackage);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
