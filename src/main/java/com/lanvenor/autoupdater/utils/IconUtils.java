/*
 * Decodes a drawable resource into a Bitmap, which is null if decoding fails.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IconUtils {

    public static Bitmap loadIcon(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
