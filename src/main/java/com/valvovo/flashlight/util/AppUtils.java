/*
 * Static helpers with no shared state, for thread sleeping, date fields, camera flash detection,
 * manifest metadata and store links.
 */
package com.valvovo.flashlight.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppUtils {


    /**
     * sleep
     * @param mills
     */
    public static void sleep(long mills){
        try {
            Thread.sleep(mills);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Sets the interrupt flag again after the exception cleared it, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * get the year of the given time.
     */
    public static int getYearByTime(long time) {
        // Uses the default time zone, so a timestamp near the turn of the year can give different
        // years on devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 该设备是否存在LED闪光灯以及可以使用LED闪光灯
     * @return false不存在|不能操作，否则反之
     */
    public static boolean isSupportLED(Context context) {
        // The feature check runs first, so devices without a flash never open the camera.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return false;
        }
        try {
            // Camera.open opens the first back-facing camera and throws if the camera is busy;
            // that and any other exception end in false.
            Camera mCamera = Camera.open();
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters mCameraParameters = mCamera.getParameters();
            List<String> flashModes = mCameraParameters.getSupportedFlashModes();
            // Released before the checks, so the camera is freed on both return paths that follow.
            mCamera.release();
            // One device model is accepted whatever flash modes it reports.
            if (Build.MODEL.equals("GT-S5830i")) {
                return true;
            }
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public static String getMetaValue(Context context, String metaKey) {
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData == null ? null : ai.metaData.get(metaKey);
            // Integer metadata is returned as its decimal string. Other types, a missing key, no
            // metadata at all, and an unknown package all give null.
            if (value instanceof Integer) {
                value = ai.metaData.getInt(metaKey);
                return "" + value;
            } else if (value instanceof String) {
                value = ai.metaData.getString(metaKey);
                return (String) value;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    public static void appRank(Context context, String appPkg) {
        // appPkg is appended as-is to a market: Uri. When no app handles the intent, startActivity
        // throws and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + appPkg);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
            Toast.makeText(context, "Couldn't launch the market !",
                    Toast.LENGTH_SHORT).show();
        }

    }
}
