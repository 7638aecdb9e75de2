/*
 * Reads the screen size from the resources' display metrics.
 */
package com.valvovo.flashlight.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DeviceInfo {

    /** Screen width and height in pixels. */
    public static Point getScreenSize(Context context) {
        // These metrics follow the current orientation, so width and height swap on rotation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
