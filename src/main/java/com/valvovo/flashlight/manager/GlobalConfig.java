/*
 * Holds process-wide static values that other code sets, such as BASE_PATH from BaseDirManager. It
 * also reads and writes two praise flags kept in a private SharedPreferences file.
 */
package com.valvovo.flashlight.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvenor.autoupdater.cache.SharedPreferencesCompat;

public class GlobalConfig {
    public static boolean IS_SUPPORT_LED = false;
    public static String CHANNEL_NAME;
    public static String BASE_PATH;

    public static final String GOOGLE_CHANNEL = "googleplay";

    private static final String PREFS_FILE = "qn_global_config";

    public static boolean getIsFirstPraise(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to false until setIsFirstPraise has stored a value.
        return settings.getBoolean("IsFirstPraise", false);
    }

    public static void setIsFirstPraise(Context context, Boolean isFirstPraise) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // putBoolean takes a primitive, so a null Boolean here throws NullPointerException when it
        // is unboxed.
        SharedPreferences.Editor editor = settings.edit().putBoolean("IsFirstPraise", isFirstPraise);
        // The editor is handed to SharedPreferencesCompat.apply to save the change.
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean getIsPraise(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Unlike IsFirstPraise, this flag defaults to true when it has never been set.
        return settings.getBoolean("IsPraise", true);
    }

    public static void setIsPraise(Context context, Boolean isPraise) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit().putBoolean("IsPraise", isPraise);
        SharedPreferencesCompat.apply(editor);
    }
}
