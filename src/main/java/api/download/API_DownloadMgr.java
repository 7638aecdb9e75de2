package api.download;

import android.app.Activity;
import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.lang.ref.SoftReference;

/** The download manager's router: the implementation named by {@link #clazz}, if it is in the build. */
public abstract class API_DownloadMgr {

	public enum DL_TYPE { H5BOX }

	public abstract void addNewDownload(String url, String fileName, String target, String pkg, String icon,
			Boolean autoRename, RequestCallBack<File> callback, DL_TYPE type, Context context, Activity activity)
			throws DbException;

	/**
	 * Soft, so the manager can be collected under memory pressure; getInstance then builds a new
	 * one.
	 */
	private static SoftReference<API_DownloadMgr> instance = null;

	public static String clazz = "api.download.DownloadMgr_API";

	/**
	 * @return the cached instance, or a new one created from {@link #clazz};
	 *         null if it cannot be created
	 */
	public static synchronized API_DownloadMgr getInstance() {
		if (instance == null || instance.get() == null) {
			Object ref = null;
			try {
				// Needs a public no-argument constructor. A missing class only prints its trace
				// and leaves ref null.
				ref = Class.forName(clazz).newInstance();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (ref != null) {
				instance = new SoftReference<API_DownloadMgr>((API_DownloadMgr) ref);
				return (API_DownloadMgr) ref;
			}
		}
		// Null when creation failed, whether or not an earlier instance had been collected.
		return instance == null ? null : instance.get();
	}
}
