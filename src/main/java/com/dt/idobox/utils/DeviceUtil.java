package com.dt.idobox.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

public class DeviceUtil {

	/** e.g. "zh-CN", "en-US" */
	public static String getLocalLanguage() {
		return Locale.getDefault().toLanguageTag();
	}

	/** The external storage's size in bytes, -1 when none is mounted. */
	public static long getSdCardCountSize() {
		// The check comes first so that StatFs is only built on a mounted path.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
	}

	/** The external storage's free space in KB, -1 when none is mounted. */
	public static long getSdCardHaveSize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		// Free bytes are divided by 1024: 2,097,152 bytes free gives 2048.
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / 1024;
	}

	/** The bytes of a file, or of all files under a folder. */
	public static long getFileCountSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null for an unreadable folder, which then counts as 0. The recursion has
		// no depth limit.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFileCountSize(child);
			}
		}
		return size;
	}
}
