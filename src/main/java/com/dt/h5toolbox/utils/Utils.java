/*
 * Builds the device-info JSON the page asks for and hashes text with SHA-256; uploadXGInfo returns
 * exactly the same JSON as uploadInfo.
 */
package com.dt.h5toolbox.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {
    /** The device and app facts the page asks for, as JSON. */
    public static String uploadInfo(Context context) throws Exception {
        // A failed lookup of the app's own package propagates through the throws clause.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // LinkedHashMap keeps insertion order, so the JSON keys come out as pkg, versionCode,
        // versionName, brand, model, sdk, lang.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("pkg", context.getPackageName());
        map.put("versionCode", info.versionCode);
        map.put("versionName", info.versionName);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("sdk", Build.VERSION.SDK_INT);
        map.put("lang", Locale.getDefault().toString());
        return JsonUtils.toJson(map);
    }

    public static String uploadXGInfo(Context context) throws Exception {
        return uploadInfo(context);
    }

    /** The SHA-256 of text, in lower-case hex. */
    public static String getSHA256StrJava(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // %02x gives two digits per byte and shows a negative byte as its unsigned value: -1
        // becomes ff and 10 becomes 0a, so the result is always 64 characters.
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
