/*
 * Opened from the week-day notification. If the calendar package is installed it launches it;
 * otherwise, if its APK already sits at the expected download path, it starts installation; and
 * only when neither applies does it show a dialog offering a download. Each branch records an
 * analytics event through UMPostUtils, and the download button queues the APK with the shared
 * DownloadManager under the same savePath checked earlier.
 */
package com.dt.idobox.weekday;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zenvivel.umlibrary.UMPostUtils;
import com.dt.idobox.R;
import com.dt.idobox.download.DownloadManager;
import com.dt.idobox.download.DownloadService;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.utils.PackageUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

public class ZhwnlActivity extends Activity {

	public static final String pkg = "cn.etouch.ecalendar";
	public static final String versionCode = "649";

	private static final String url = "http://download.example:16030/a9452b91014b4a90b4e7000b80178911";
	private DownloadManager downloadManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IUtils.initDIR(this);
		IWDNotification.showWeekDayNoti(this);
		// Built once from the download directory and a name derived from the package and version
		// code, so the existence check and the download target use the same path.
		String savePath = Constants.DOWNDIR
				+ IUtils.getMD5APKName(pkg, versionCode);
		if (PackageUtils.isAppInstalled(ZhwnlActivity.this, pkg)) {
			PackageUtils.startupApp(ZhwnlActivity.this, pkg);
			UMPostUtils.INSTANCE.onEvent(this, "zhwnl_run_click");
			finish();
			return;
		} else if (new File(savePath).exists()) {
			// If installation throws, the exception is ignored and the flow falls through to the
			// download dialog.
			try {
				PackageUtils.installApp(ZhwnlActivity.this,savePath);
				UMPostUtils.INSTANCE.onEvent(this, "zhwnl_install_click");
				finish();
				return;
			} catch (Exception e) {
				// ignore
			}
		}
		setContentView(R.layout.ido_zhwnl_dialog_layout);
		UMPostUtils.INSTANCE.onEvent(this, "zhwnl_activity_count");
		downloadManager = DownloadService.getDownloadManager(this);
		// setOnClickListener marks the panel clickable even with a null listener, so taps on it
		// are consumed there instead of being passed to a parent such as dialog_layout, whose
		// click closes the activity.
		findViewById(R.id.info_bg_layout).setOnClickListener(null);
		findViewById(R.id.dialog_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Toast.makeText(ZhwnlActivity.this, R.string.ido_loading, Toast.LENGTH_LONG).show();
					// A DbException from queuing is only printed, and the toast has already been
					// shown by then.
					downloadManager.addNewDownload(url, "中华万年历", savePath, pkg, "", true, null, null);
					UMPostUtils.INSTANCE.onEvent(ZhwnlActivity.this, "zhwnl_download_click");
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		// Analytics page timing is reported on resume and on pause under this class name.
		UMPostUtils.INSTANCE.onFragmentResume(this, ZhwnlActivity.class.getName());
		super.onResume();
	}

	@Override
	protected void onPause() {
		UMPostUtils.INSTANCE.onFragmentPause(this, ZhwnlActivity.class.getName());
		super.onPause();
	}
}
