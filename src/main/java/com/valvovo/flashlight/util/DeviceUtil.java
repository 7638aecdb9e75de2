package com.valvovo.flashlight.util;

import android.os.Environment;
import android.os.StatFs;

public class DeviceUtil {

    /**
     * @return the free bytes on the SD card, or -1 when no card is mounted
     */
    public static long getSdCardHaveSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // -1 tells "no card" apart from a full card, which gives 0.
            return -1;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Bytes this app can use.
        return stat.getAvailableBytes();
    }
}
