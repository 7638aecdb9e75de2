/*
 * Record of one download's name, path, icon, byte counts and state; DownloadManager fills it in
 * from within the package.
 */
package com.dt.idobox.download;

import com.lidroid.xutils.http.HttpHandler;

/** A download of DownloadManager, kept with its list (JsonMgr). */
public class DownloadInfo {
	int id;
	String fileName;
	String fileSavePath;
	String icon;
	long progress;
	long fileLength;
	HttpHandler.State state = HttpHandler.State.WAITING;
	/**
	 * Transient, so Gson leaves it out of the saved list, and entries read back have a null
	 * handler.
	 */
	transient HttpHandler<java.io.File> handler;

	public String getIcon() {
		return icon;
	}

	public String getFileName() {
		return fileName;
	}

	public HttpHandler.State getState() {
		return state;
	}

	public long getFileLength() {
		return fileLength;
	}

	public long getProgress() {
		return progress;
	}
}
