package com.lanvenor.analytics.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device ids below the Android API, read in plain Java.
 */
public class Jni {
    private static final Jni sInstance = new Jni();

    public static Jni getInstance() {
        return sInstance;
    }

    /**
     * The CID of the eMMC chip (the card id the kernel shows for mmcblk0), or "" where the device
     * has none or doesn't let it be read.
     */
    public String getEmmcId() {
        try {
            // This is the sysfs card id of the first MMC block device. Where the file is missing
            // or unreadable, the IOException gives "".
            BufferedReader reader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
            try {
                String cid = reader.readLine();
                // readLine gives null for an empty file. trim drops surrounding spaces.
                return cid == null ? "" : cid.trim();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return "";
        }
    }
}
