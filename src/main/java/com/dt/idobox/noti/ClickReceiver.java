/*
 * Checks three cases in order. A wrapped realIntent is started directly. Otherwise the tapped
 * package is looked up in the current config, and the box opens when there is no download URL. In
 * the remaining case, DlNotifService is started with the URL, the target path and the app's
 * details.
 */
package com.dt.idobox.noti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dt.idobox.bean.APP;
import com.dt.idobox.bean.NotificationAppConfigVO;
import com.dt.idobox.download.DlNotifService;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.IUtils;

/**
 * A tap on the resident notification (INotifiMgr.clickPendingIntent): starts what the slot opens
 * (its app, a page, an action); an app that isn't installed is downloaded, else the box opens.
 */
public class ClickReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent realIntent = intent.getParcelableExtra("realIntent");
		if (realIntent != null) {
			// The activity is started from a receiver, not from an activity, so the new-task flag
			// is needed.
			realIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(realIntent);
			return;
		}
		APP app = findApp(context, intent.getStringExtra("packageName"));
		if (app == null || app.download == null || TextUtils.isEmpty(app.download.url)) {
			context.startActivity(INotification.getBoxIntent(context));
			return;
		}
		// initDIR sets Constants.DOWNDIR, which the target path below reads.
		IUtils.initDIR(context);
		Intent download = new Intent(context, DlNotifService.class);
		download.putExtra("url", app.download.url);
		download.putExtra("path", Constants.DOWNDIR + IUtils.getMD5APKName(app.packageName, app.versionCode));
		download.putExtra("apkName", app.name);
		download.putExtra("pkg", app.packageName);
		download.putExtra("versionCode", app.versionCode);
		// Marks the request as coming from the notification, so the service can tell it apart from
		// other starts.
		download.putExtra("isFromNotifcation", true);
		context.startService(download);
	}

	/**
	 * Returns the first entry whose package equals the extra; a missing extra matches nothing, so
	 * the caller opens the box.
	 */
	private static APP findApp(Context context, String packageName) {
		NotificationAppConfigVO config = INotification.getConfig(context);
		if (config.data != null) {
			for (APP app : config.data) {
				if (app.packageName != null && app.packageName.equals(packageName)) {
					return app;
				}
			}
		}
		return null;
	}
}
