package com.valvovo.flashlight.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class DBUtils {

    /**
     * @return the file path of the newest picture in the media store, or "" when there is none
     */
    public static String getImageUri(Context context) {
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        // The cursor is closed on every path; the query may return null.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return path == null ? "" : path;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return "";
    }
}
