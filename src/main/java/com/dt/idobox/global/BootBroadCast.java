/*
 * Reacts to system broadcasts according to their action. Boot, connectivity change, unlock, media
 * mount, power changes and one custom action start NotifiService when the notification switch
 * stored in GlobalConfigMgr is on. A package install looks up a position for this app's own
 * package. At position 1 it refreshes the config and notification, cancels the download
 * notification and counts the install if a matching cached APK exists. Removing another app that
 * is no longer installed drops it from the stored app list and redraws the notification.
 */
package com.dt.idobox.global;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zenvivel.umlibrary.UMPostUtils;
import com.dt.idobox.download.DlNotifService;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.noti.INotification;
import com.dt.idobox.noti.NotifiService;
import com.dt.idobox.utils.LogHelper;
import com.dt.idobox.utils.PackageUtils;

import java.io.File;
import java.net.URI;

/**
 * 监听开机、网络、亮屏、存储挂载、电源及应用安装卸载广播
 */
public class BootBroadCast extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive so that installAnalysis can use it without a parameter.
     */
    private Context mContext;

    private NotificationManager mNotiManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Runs for every broadcast, before any action is checked.
        IUtils.initDIR(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getAction() must not be null here, since equals is called on it directly.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")
          || intent.getAction().equals(Intent.ACTION_USER_PRESENT)
          || intent.getAction().equals("com.igexin.sdk.action.refreshls")
          || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)
          || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)
          || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            if (GlobalConfigMgr.getHaveNotifcationSwitch(context)) {
                Intent serviceIntent = new Intent(context, NotifiService.class);
                // From Android 8.0 a background app may not start a plain service, so the
                // foreground variant is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } else if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (netWorkInfo.isConnected()) {
                LogHelper.d("", "android.net.conn.CONNECTIVITY_CHANGE");
            }
            IUtils.statisticNotifcationDayAlive(context);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The lookup uses this app's own package name, not the installed package carried in
            // the intent data.
            Constants.POSTION = INotifiMgr.getPositionByPkgName(mContext.getPackageName());
            if (Constants.POSTION == 1) {
                INotifiMgr.AppConfigNetConverLocal(mContext, null);
                INotification.showINotification(mContext);
                mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotiManager != null) {
                    mNotiManager.cancel(DlNotifService.downID);//删除下载通知
                }
                installAnalysis(intent);
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // The intent data is a package URI, so the scheme-specific part is the package name:
            // "package:com.example.app" gives "com.example.app".
            String pkg = URI.create(intent.getDataString()).getSchemeSpecificPart();
            if (!mContext.getPackageName().equals(pkg)) {
                // The isAppInstalled check skips a removal where the package is still present, as
                // in an update.
                if (!PackageUtils.isAppInstalled(mContext, pkg)) {
                    LogHelper.d("卸载包名:", pkg);
                    INotifiMgr.updateIBoxAppsSerializableForRemove(pkg, context);
                    INotification.showINotification(mContext);
                }
            }
        }
    }


    /*
     * 安装观察统计
     */
    private void installAnalysis(Intent inIntent) {
        try {
            String pkg = URI.create(inIntent.getDataString()).getSchemeSpecificPart();
            String versionCode = PackageUtils.getVersionCode(mContext, pkg, 0) + "";
            LogHelper.d("analysis", pkg + " installed versionCode=" + versionCode);
            // The cached file name is built from the package and its installed versionCode. The
            // event therefore fires only when an APK for that exact version sits in
            // Constants.DOWNDIR.
            String apkPath = Constants.DOWNDIR + IUtils.getMD5APKName(pkg, versionCode);
            File apk = new File(apkPath);
            if (apk.exists()) {
                UMPostUtils.INSTANCE.onEvent(mContext, pkg + "_" + mContext.getPackageName() + "_install_finish_num");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
