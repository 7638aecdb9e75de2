package com.valvovo.flashlight.util;

import android.content.Context;

import com.valvovo.flashlight.manager.GlobalConfig;

import java.io.File;

public class FileUtil {

    /**
     * @return the path of the newest photo in the app's photo folder (GlobalConfig.BASE_PATH), or
     * "" when it holds none
     */
    public static String getMedias(Context context) {
        // listFiles gives null for a missing or unreadable folder, and that ends in "".
        File[] files = GlobalConfig.BASE_PATH == null ? null : new File(GlobalConfig.BASE_PATH).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                // Only .jpg files, matched case-insensitively (IMG.JPG counts). On equal times the
                // first one listed stays.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jpg")
                        && (newest == null || file.lastModified() > newest.lastModified())) {
                    newest = file;
                }
            }
        }
        return newest == null ? "" : newest.getPath();
    }
}
