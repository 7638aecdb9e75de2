/*
 * Forwards each download request to the manager that DownloadService returns for the given
 * context.
 */
package api.download;

import android.app.Activity;
import android.content.Context;

import com.dt.idobox.download.DownloadService;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/** The download manager behind API_DownloadMgr: the box's, run by DownloadService. */
public class DownloadMgr_API extends API_DownloadMgr {

	@Override
	public void addNewDownload(String url, String fileName, String target, String pkg, String icon,
			Boolean autoRename, RequestCallBack<File> callback, DL_TYPE type, Context context, Activity activity)
			throws DbException {
		// The DL_TYPE argument is not passed on, and a null autoRename fails when it is unboxed
		// for this call.
		DownloadService.getDownloadManager(context).addNewDownload(url, fileName, target, pkg, icon, autoRename,
				callback, activity);
	}
}
