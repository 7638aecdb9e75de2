/*
 * Chooses the app's base directory, stores it in GlobalConfig.BASE_PATH for other code to read,
 * and creates it on older Android versions.
 */
package com.valvovo.flashlight.manager;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.valvovo.flashlight.util.DeviceUtil;

import java.io.File;

public class BaseDirManager {

	public BaseDirManager() {
	}

	public static boolean initBaseDir(Context context) {
		boolean ret = false;
		// From Android 10 on, the path goes under the public DCIM folder, and this branch returns
		// false without making the directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			GlobalConfig.BASE_PATH = dcim.getAbsolutePath() + File.separator + "iDoTorch";
			return ret;
		}
		long sdSize = DeviceUtil.getSdCardHaveSize();
		// A size of -1 selects the app's private files folder, and only external storage returns
		// true.
		if (sdSize != -1) {
			ret = true;
			GlobalConfig.BASE_PATH = Environment.getExternalStorageDirectory() + File.separator + "iDoTorch";
		} else {
			GlobalConfig.BASE_PATH = context.getFilesDir().getPath() + File.separator + "iDoTorch";
		}
		checkAndCreatDirFile();

		return ret;
	}

	public static void checkAndCreatDirFile() {
		File f = new File(GlobalConfig.BASE_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}
	}
}
