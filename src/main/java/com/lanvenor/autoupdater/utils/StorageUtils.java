package com.lanvenor.autoupdater.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {

    /** The app's download folder on external storage, or in its files when that is not there. */
    public static File getDownloadDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Null when external storage is not available.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // The result is not checked; mkdirs also returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }
}
