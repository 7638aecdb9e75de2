/*
 * Stores two download switches, Wi-Fi auto download and multiple concurrent tasks, as JSON through
 * JsonMgr under the name "DownloadManager.pref". Each getter and setter reloads the bean from the
 * file first, so the in-memory bean always reflects the file at the moment of the call. Setters
 * write the whole bean back, then send a local broadcast that names which switch changed to
 * receivers registered with LocalBroadcastManager.
 */
package com.dt.idobox.mgr;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DownloadPreference {
	private static final String PREFERENCE_FILE_NAME = "DownloadManager.pref";
	public static final String ACTION_WIFI_AUTO_DL_CONFIG_CHANGE = "DownloadPreference.ACTION_WIFI_AUTO_DL_CONFIG_CHANGE";
	public static final String ACTION_MULTI_DL_TASK_CONFIG_CHANGE = "DownloadPreference.ACTION_MULTI_DL_TASK_CONFIG_CHANGE";
	private Context mContext;
	private DownloadPreferenceBean mDownloadPreferenceBean;

	private static DownloadPreference sDownloadPreference;

	public static synchronized DownloadPreference getInstance(Context context) {
		if (sDownloadPreference == null) {
			// Keeps the application context, so the singleton holds no Activity.
			sDownloadPreference = new DownloadPreference(context.getApplicationContext());
		}
		return sDownloadPreference;
	}

	private DownloadPreference(Context context) {
		mContext = context;
		// Creates the data folder up front; it relies on Constants.DATADIR, which IUtils.initDIR
		// fills.
		JsonMgr.initDataDir();
	}

	private void loadFromFile() {

		mDownloadPreferenceBean = (DownloadPreferenceBean) JsonMgr.readJsonData(PREFERENCE_FILE_NAME, DownloadPreferenceBean.class);
		// A file that is missing, empty or unparsable makes JsonMgr return null, so a fresh bean
		// supplies the defaults, with both switches true.
		if (mDownloadPreferenceBean == null) {
			mDownloadPreferenceBean = new DownloadPreferenceBean();
		}
	}

	public void setWifiAutoDownload(boolean isAuto) {
		loadFromFile();
		mDownloadPreferenceBean.setWifiAutoDownload(isAuto);
		JsonMgr.writeData(mDownloadPreferenceBean, PREFERENCE_FILE_NAME);
		// The broadcast is sent after the write, so a receiver that calls isWifiAutoDownload sees
		// the new value.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_WIFI_AUTO_DL_CONFIG_CHANGE));
	}

	public void setMultiDownloadTask(boolean isSupport) {
		loadFromFile();
		mDownloadPreferenceBean.setMultiDownloadTask(isSupport);
		JsonMgr.writeData(mDownloadPreferenceBean, PREFERENCE_FILE_NAME);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_MULTI_DL_TASK_CONFIG_CHANGE));
	}

	public boolean isWifiAutoDownload() {
		loadFromFile();
		return mDownloadPreferenceBean.isWifiAutoDownload();
	}

	public boolean isMultiDownloadTask() {
		loadFromFile();
		return mDownloadPreferenceBean.isMultiDownloadTask();
	}

	// 内部类用于保存Preference各项配置
	class DownloadPreferenceBean {
		/**
		 * Both default to true, and these values are used whenever no saved file can be read.
		 */
		private boolean isWifiAutoDownload = true;
		private boolean isMultiDownloadTask = true;

		public void setWifiAutoDownload(boolean isAuto) {
			isWifiAutoDownload = isAuto;
		}

		public void setMultiDownloadTask(boolean isSupport) {
			isMultiDownloadTask = isSupport;
		}

		public boolean isWifiAutoDownload() {
			return isWifiAutoDownload;
		}

		public boolean isMultiDownloadTask() {
			return isMultiDownloadTask;
		}
	}
}
