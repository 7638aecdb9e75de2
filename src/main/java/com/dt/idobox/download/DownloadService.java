/*
 * Hosts one process-wide DownloadManager behind a started Android service. getDownloadManager
 * starts the service through its package-scoped action when isServiceRunning finds no running
 * instance. It then builds the manager once on the application context and hands the same object
 * to every caller. onStartCommand removes one download when the intent asks for it, and onDestroy
 * stops every download and backs up the download list before the service goes away.
 */
package com.dt.idobox.download;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dt.idobox.AfinalHttp.FinalHttp;
import com.dt.idobox.AfinalHttp.HttpHandler;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * 下载服务
 */
public class DownloadService extends Service {

    public static String TAG = DownloadService.class.getSimpleName();
    /**
     * Created lazily by getDownloadManager and shared by all callers; onDestroy touches it only if
     * it was ever created.
     */
    private static DownloadManager DOWNLOAD_MANAGER;

    /**
     * Static, so these handlers, keyed by string, are reachable from anywhere in the process;
     * onBind returns null, so nothing can bind to the service to reach them.
     */
    public static HashMap<String, HttpHandler<File>> mHttpHandlers = new HashMap<String, HttpHandler<File>>();

    public static HttpHandler<File> mHttpHandler;
    private FinalHttp mFh = new FinalHttp();
    public static int downID = 1;

    private File mFile;
    private File mFileRename;
    private NotificationManager mNotiManager;
    private NotificationCompat.Builder mBuilder;
    private RemoteViews remoteView;
    private long mCurrent;
    private long mCount;
    private Notification mNotification;
    private boolean isFromNotifcation = false;
    private boolean isFrame = false;
    private String mPkg;
    private boolean isMustApp = false;
    public long refTime;

    public static boolean isDownLoading;//是否有下载任务进行中
    public static boolean isDelDowningFile;//是否已经删除了downloading文件夹下的文件

    public String errorMsg = "";

    public boolean isFromBannerClick = false;
    public boolean isFromWebView = false;

    /**
     * The service is started before the manager is created, so the service's onDestroy later stops
     * and backs up this same manager.
     */
    public static DownloadManager getDownloadManager(Context context) {
        if (!DownloadService.isServiceRunning(context)) {
            Intent startIntent = new Intent("download.service.action");
            // setPackage limits the implicit action to this app's own components.
            startIntent.setPackage(context.getPackageName());
            context.startService(startIntent);
        }
        if (DOWNLOAD_MANAGER == null) {
            // The application context keeps this long-lived static manager from holding on to the
            // caller's activity.
            DOWNLOAD_MANAGER = new DownloadManager(context.getApplicationContext());
        }
        return DOWNLOAD_MANAGER;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The intent is null when the system restarts the service after killing it, because
            // the default return of super.onStartCommand is a sticky mode.
            if (null != intent) {
                //取消下载
                if (intent.getBooleanExtra("isDelDowningFile", false)) {
                    // Falls back to -1 when the extra is missing, and the id >= 0 check then skips
                    // the removal. An intent with isDelDowningFile true and id 3 removes the
                    // download whose database id is 3.
                    int id = intent.getIntExtra("id", -1);
                    LogUtils.d("删除某个下载任务" + id);
                    if (id >= 0)
                        getDownloadManager(this).removeDownloadByDbId(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (DOWNLOAD_MANAGER != null) {
            // Downloads are stopped before the list is backed up; a DbException from either call
            // is logged and super.onDestroy still runs.
            try {
                DOWNLOAD_MANAGER.stopAllDownload();
                DOWNLOAD_MANAGER.backupDownloadInfoList();
            } catch (DbException e) {
                com.lidroid.xutils.util.LogUtils.e(e.getMessage(), e);
            }
        }

        super.onDestroy();
    }

    public static boolean isServiceRunning(Context context) {

        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry. On Android 8.0 and later the list holds only
        // this app's own services, which is all the class-name match needs. A null or empty list
        // returns false.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceList == null || serviceList.size() == 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(DownloadService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
