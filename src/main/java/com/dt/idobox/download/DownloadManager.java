/*
 * Keeps one in-memory list of DownloadInfo entries and saves it as JSON after each change. Every
 * caller's RequestCallBack is wrapped in ManagerCallBack, which updates the entry's state and byte
 * counts before it forwards each event. The constructor restores entries from disk and marks any
 * unfinished one as CANCELLED. On success the file path is taken from the response, and the
 * installer is started.
 */
package com.dt.idobox.download;

import android.app.Activity;
import android.content.Context;

import com.dt.idobox.global.IUtils;
import com.dt.idobox.mgr.JsonMgr;
import com.dt.idobox.utils.PackageUtils;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The box's downloads (DownloadService holds one): each APK downloaded on xUtils' HttpUtils, then
 * handed to the installer. The list is kept in DATADIR (JsonMgr) across starts.
 */
public class DownloadManager {
	private static final String LIST_NAME = "ido_download_list";

	private final Context mContext;
	private final ArrayList<DownloadInfo> downloadInfoList;
	/**
	 * Uses a 15-second connection timeout, and at most three requests run at once.
	 */
	private final HttpUtils http = new HttpUtils(15000).configRequestThreadPoolSize(3);

	@SuppressWarnings("unchecked")
	DownloadManager(Context context) {
		mContext = context;
		IUtils.initDIR(context);
		ArrayList<DownloadInfo> saved = (ArrayList<DownloadInfo>) JsonMgr.readJsonDataList(LIST_NAME,
				new TypeToken<ArrayList<DownloadInfo>>() {}.getType());
		// A missing list, read back as null, becomes an empty list.
		downloadInfoList = saved != null ? saved : new ArrayList<DownloadInfo>();
		for (DownloadInfo info : downloadInfoList) {
			// A restored entry has no handler, so any state other than SUCCESS or FAILURE becomes
			// CANCELLED; for example, LOADING at shutdown does.
			if (info.state != HttpHandler.State.SUCCESS && info.state != HttpHandler.State.FAILURE) {
				info.state = HttpHandler.State.CANCELLED;
			}
		}
	}

	/**
	 * Downloads url into target (continuing a partial file) and starts the installer when it is
	 * done: for the activity's result (request code 888) when one is given. The callback hears the
	 * download as it goes.
	 */
	public void addNewDownload(String url, String fileName, String target, String pkg, String icon,
			boolean autoRename, RequestCallBack<File> callback, Activity activity) throws DbException {
		DownloadInfo info = new DownloadInfo();
		// The new id is one past the highest existing id: with ids 0 and 3 the new one is 4, and
		// an empty list gives 0.
		for (DownloadInfo other : downloadInfoList) {
			info.id = Math.max(info.id, other.id + 1);
		}
		info.fileName = fileName;
		info.fileSavePath = target;
		info.icon = icon;
		downloadInfoList.add(info);
		// Passing true resumes into an existing partial file at target; the returned handler is
		// kept so the download can be cancelled.
		info.handler = http.download(url, target, true, autoRename, new ManagerCallBack(info, callback, activity));
		backupDownloadInfoList();
	}

	/** Cancels the download and drops it with its unfinished file. */
	public void removeDownloadByDbId(int id) throws DbException {
		// Iterates over a copy because entries are removed inside the loop; every entry with a
		// matching id is dropped.
		for (DownloadInfo info : new ArrayList<DownloadInfo>(downloadInfoList)) {
			if (info.id == id) {
				if (info.handler != null) {
					info.handler.cancel();
				}
				// A finished file stays on disk; only an unfinished one is deleted.
				if (info.state != HttpHandler.State.SUCCESS) {
					new File(info.fileSavePath).delete();
				}
				downloadInfoList.remove(info);
			}
		}
		// The list is saved even when no id matched.
		backupDownloadInfoList();
	}

	public void stopAllDownload() throws DbException {
		for (DownloadInfo info : downloadInfoList) {
			if (info.handler != null) {
				info.handler.cancel();
			}
		}
		backupDownloadInfoList();
	}

	public void backupDownloadInfoList() throws DbException {
		// A false result from JsonMgr becomes a DbException, so callers handle it through the same
		// throws clause as the other methods.
		if (!JsonMgr.writeData(downloadInfoList, LIST_NAME)) {
			throw new DbException(new IOException("the download list was not saved"));
		}
	}

	private class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfo info;
		private final RequestCallBack<File> callback;
		private final Activity activity;

		ManagerCallBack(DownloadInfo info, RequestCallBack<File> callback, Activity activity) {
			this.info = info;
			this.callback = callback;
			this.activity = activity;
			// Copies the caller's progress rate, and reads it again after the caller's onStart.
			if (callback != null) {
				setRate(callback.getRate());
			}
		}

		@Override
		public void onStart() {
			info.state = HttpHandler.State.STARTED;
			if (callback != null) {
				callback.onStart();
				setRate(callback.getRate());
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			info.state = HttpHandler.State.LOADING;
			info.fileLength = total;
			info.progress = current;
			if (callback != null) {
				callback.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			info.state = HttpHandler.State.SUCCESS;
			// The path is taken from the result file, which may differ from target when autoRename
			// renamed it.
			info.fileSavePath = responseInfo.result.getPath();
			// The list is saved before the caller hears of success, so it already shows SUCCESS.
			saveQuietly();
			if (callback != null) {
				callback.onSuccess(responseInfo);
			}
			// Installs only when the result is a regular file.
			if (!responseInfo.result.isFile()) {
				return;
			}
			if (activity != null) {
				com.zenvivel.utils.PackageUtils.installAppFroResult(activity, info.fileSavePath);
			} else {
				PackageUtils.installApp(mContext, info.fileSavePath);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			info.state = HttpHandler.State.FAILURE;
			saveQuietly();
			if (callback != null) {
				callback.onFailure(error, msg);
			}
		}

		@Override
		public void onCancelled() {
			info.state = HttpHandler.State.CANCELLED;
			if (callback != null) {
				callback.onCancelled();
			}
		}

		private void saveQuietly() {
			try {
				backupDownloadInfoList();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
}
