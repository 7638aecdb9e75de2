package com.dt.h5toolbox.global;

import android.os.Environment;

import java.io.File;

/**
 * DOWNDIR ends with a separator, so callers append bare file names.
 */
public class Constants {
    /** Where the box's APKs are downloaded (the idobox download folder). */
    public static String DOWNDIR = Environment.getExternalStorageDirectory() + File.separator + "IBOX/download/";
}
