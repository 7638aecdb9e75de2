/*
 * Reads and writes one boolean stored under the key "isFirst" in a private preferences file of the
 * same name; reading gives false until something is saved. Saving uses commit, which writes
 * synchronously.
 */
package com.valvovo.flashlight.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SpfresUtils {
    // 读取
    public static Boolean getIsFirst(Context context) {
        return context.getSharedPreferences("isFirst", Context.MODE_PRIVATE).getBoolean("isFirst", false);
    }

    // 存储
    public static void saveIsFirst(Context context, Boolean isFirst) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("isFirst", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isFirst", isFirst).commit();
    }
}
