package com.vallelia.dlmgr.common;

import android.os.Environment;

import java.io.File;

/**
 * DATADIR ends with a separator, so file names are appended straight on.
 */
public class Constants {
	/** where JsonMgr keeps its files (nothing sets it) */
	public static String DATADIR = Environment.getExternalStorageDirectory() + File.separator + "dlmgr" + File.separator + "data" + File.separator;
}
