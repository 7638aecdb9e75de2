/*
 * Downloads an APK in the background, shows its progress in a custom notification that stays up,
 * then renames the finished file and starts installing it. onStartCommand checks storage, and
 * download() copies the intent extras into fields. It then takes one of three paths: a delete
 * request, a URL-only download, or a download keyed by package. The FinalHttp callbacks write the
 * shared fields mCount, mCurrent and mFileRename, then post codes 1 to 5 to the main-thread
 * handler, which rebuilds the notification and sends broadcasts. The delete and retry buttons
 * start this service again with new extras, and the static mHttpHandlers map lets callers see
 * whether a package is already downloading.
 */
package com.dt.idobox.download;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.zenvivel.umlibrary.UMPostUtils;
import com.dt.idobox.AfinalHttp.AjaxCallBack;
import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.AfinalHttp.FinalHttp;
import com.dt.idobox.AfinalHttp.HttpHandler;
import com.dt.idobox.R;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.noti.INotification;
import com.dt.idobox.utils.DeviceUtil;
import com.dt.idobox.utils.LogHelper;
import com.dt.idobox.utils.PackageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 必装应用后台下载并安装
 */
@SuppressLint("HandlerLeak")
public class DlNotifService extends IntentService {

    public static String TAG = DlNotifService.class.getSimpleName();
    /**
     * Total and received byte counts from the latest onLoading call; both are 0 in a new instance
     * until progress arrives.
     */
    private long mCount, mCurrent;
    private RemoteViews remoteView;
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    private NotificationManager mNotiManager;
    /**
     * One notification id is used for every state, so each notify replaces the previous
     * notification and cancel clears it.
     */
    public static int downID = 1;
    /**
     * Static and overwritten by every start intent, so a normal start clears an earlier delete
     * flag; the callbacks read it to stop progress updates and to report a failure as a cancel.
     */
    public static boolean isDelDowningFile = false;
    /**
     * Set true in onStart and false in onFailure or onSuccess of either download path.
     */
    public static boolean isDownLoading;//是否有下载任务进行中

    public String mUrl;
    public String mPath;
    public String mTmpPath = "";
    public String mApkName;
    private String mPkg;
    private File mFile, mFileRename;
    public String mVersionCode;
    private boolean isFromNotifcation = false,isFrame = false, isMustApp = false;;
    /**
     * Must be set before code 3 is posted, because the handler shows it in both the toast and the
     * error notification.
     */
    public String errorMsg = "";
    public boolean isFromBannerClick = false;
    public boolean isFromWebView = false;
    public long refTime;

    private FinalHttp mFh;
    /**
     * Holds only the most recent download handle; delCurrentDownloadFile stops this one, whichever
     * package it belongs to.
     */
    public static HttpHandler<File> mHttpHandler;
    // 可满足多任务同时下载
    public static HashMap<String, HttpHandler<File>> mHttpHandlers = new HashMap<String, HttpHandler<File>>();
    /**
     * Kept as fields; case 2 of the handler adds a flag to downBroadIntent after
     * sendFinishBroadcast has replaced it.
     */
    Intent downBroadIntent, stopBroadIntent, errorbroadIntent;

    public DlNotifService() {
        // The name is only used by IntentService for its worker thread; intents never reach it
        // because onStartCommand is overridden.
        super("download apk");
        mFh = new FinalHttp();
    }

    /**
     * Static; created in onCreate on Android O and later, and read there by handler cases 1 and 2
     * through getId().
     */
    private static NotificationChannel mNotificationChannel = null;

    /**
     * Posts a zero-progress notification as soon as the instance is created, before any intent is
     * read. It also builds mBuilder, which later states reuse.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        remoteView = new RemoteViews(getPackageName(), R.layout.ido_custom_download_notification);
        remoteView.setProgressBar(R.id.progress, (int) mCount, (int) mCurrent, false);
        remoteView.setViewVisibility(R.id.del_img, View.VISIBLE);
        remoteView.setViewVisibility(R.id.retry_btn, View.GONE);
        remoteView.setViewVisibility(R.id.progress, View.VISIBLE);
        remoteView.setViewVisibility(R.id.content_txt, View.GONE);
        remoteView.setTextViewText(R.id.title, getString(R.string.ido_downloading));
        // mPkg is still null at this point, so this delete button carries no package until handler
        // code 1 binds it again.
        setDelDownPendingIntent();
        mNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification body opens the app's launch intent.
        PendingIntent contentIntent = PendingIntent.getActivity(DlNotifService.this, 0, IUtils.getLaunchIntent(getApplicationContext()), 0);
        mBuilder = new NotificationCompat.Builder(this, "download")
                .setAutoCancel(false)
                .setContent(remoteView)
                .setContentIntent(contentIntent)
                .setTicker("")
                .setSmallIcon(R.drawable.down);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "download" must match the channel id given to mBuilder above and to every
            // later Notification.Builder. The channel has high importance but no lights, sound or
            // vibration.
            mNotificationChannel = new NotificationChannel("download", com.zenvivel.utils.PackageUtils.getAppName(this), NotificationManager.IMPORTANCE_HIGH);
            mNotificationChannel.enableLights(false);
            mNotificationChannel.setSound(null, null);
            mNotificationChannel.enableVibration(false);
            mNotiManager.createNotificationChannel(mNotificationChannel);
            mNotification = new Notification.Builder(this, mNotificationChannel.getId())
                    .setAutoCancel(false)
                    .setCustomContentView(remoteView)
                    .setSmallIcon(R.drawable.down)
                    .setTicker("")
                    .setChannelId("download")
                    .setContentIntent(contentIntent)
                    .build();

        } else {
            mNotification = mBuilder.build();
            // Assigning FLAG_NO_CLEAR replaces all flags the builder set, which keeps the
            // notification from being swiped away.
            mNotification.flags = Notification.FLAG_NO_CLEAR;
        }
        mNotiManager.notify(downID, mNotification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Storage directories are prepared before the free-space checks; download() prepares them
        // again.
        IUtils.initDIR(getApplicationContext());
        // A value of -1 means there is no card. This posts the error and stops the service, unless
        // the intent is a delete request, which still runs download() so it reaches handler code
        // 5.
        if (DeviceUtil.getSdCardHaveSize() == -1) {
            errorMsg = getString(R.string.ido_no_sd_card);
            handler.sendEmptyMessage(3);
            stopSelf();
            if (!intent.getBooleanExtra("isDelDowningFile", false))
                return START_NOT_STICKY; // a delete request still goes on to cancel the download
        } else if (DeviceUtil.getSdCardHaveSize() < mCount / 1024) {
            errorMsg = getString(R.string.ido_short_of_store);
            handler.sendEmptyMessage(3);
            stopSelf();
            if (!intent.getBooleanExtra("isDelDowningFile", false))
                return START_NOT_STICKY;
        }
        download(intent);
        // Not IntentService's start: its empty onHandleIntent would stop the service while the download runs.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private boolean download(final Intent intent) {
        try {

            mUrl = intent.getStringExtra("url");
            mPath = intent.getStringExtra("path");
            mApkName = intent.getStringExtra("apkName");
            isMustApp = intent.getBooleanExtra("isMustApp", false);
            mPkg = intent.getStringExtra("pkg");
            isFromNotifcation = intent.getBooleanExtra("isFromNotifcation", false);
            isFromBannerClick = intent.getBooleanExtra("isFromBannerClick", false);
            isFrame = intent.getBooleanExtra("isFrame", false);
            isFromWebView = intent.getBooleanExtra("isFromWebView", false);
            mVersionCode = intent.getStringExtra("versionCode");
            isDelDowningFile = intent.getBooleanExtra("isDelDowningFile", false);

            // The cleanup is posted to the handler as code 5 instead of running here.
            if (isDelDowningFile) {
                handler.sendEmptyMessage(5);
                return false;
            }

            // Only a RUNNING entry blocks a new start. A package with no entry gives null, and
            // successful downloads remove their entry.
            AsyncTask.Status status = getDownloadStatus(mPkg);
            if (status == AsyncTask.Status.RUNNING) {
                LogHelper.d("DownLoadAPKNotifcationService", mPkg + " 正在下载中");
                // 不可重复
                return false;
            }
            IUtils.initDIR(getApplicationContext());
            // The WebView path names files from the URL and keys its handle by URL, ignoring the
            // package and versionCode.
            if (isFromWebView) {
                downloadWithWebView(mUrl);
                return true;
            }

            // Both names are the package's MD5 name plus versionCode, for example "<md5>57.tmp"
            // and "<md5>57.apk" for versionCode "57". delCurrentDownloadFile rebuilds the same
            // .tmp name to delete a partial file.
            final String tmpName = IUtils.getMD5Name(mPkg) + mVersionCode + ".tmp";
            final String apkName = IUtils.getMD5Name(mPkg) + mVersionCode + ".apk";
            final String newPath = Constants.DOWNDIR + apkName;
            final String tmpPath = Constants.DOWNDIR + tmpName;
            mFile = new File(mPath);
            // A file already at the path extra skips the network and goes straight to installing.
            if (!mFile.exists()) {
                mHttpHandler = mFh.download(mUrl, tmpPath,
                        false, new AjaxCallBack() {

                            // Remembers the last positive total length, which onSuccess uses to
                            // confirm the file is complete.
                            long totalSize = 0;
                            boolean startDownload = false;

                            @Override
                            public void onStart() {
                                mBuilder.setContentTitle(mApkName);
                                // Registers the current static handle under the package so
                                // getDownloadStatus can find it.
                                mHttpHandlers.put(mPkg, mHttpHandler);
                                isDownLoading = true;
                            }

                            @Override
                            public void onLoading(long count, long current) {
                                // Totals of zero or below are ignored; if none is ever positive,
                                // totalSize stays 0 and onSuccess skips the rename and install.
                                if (count > 0 && !isDelDowningFile) {
                                    // The start event is sent once per download callback object,
                                    // on its first real progress report.
                                    if (!startDownload) {
                                        downStartStatistic();
                                        startDownload = true;
                                    }
                                    totalSize = count;
                                    mCount = count;
                                    mCurrent = current;
                                    handler.sendEmptyMessage(1);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo,
                                                  String strMsg) {
                                isDownLoading = false;
                                // While a delete is pending, a failure becomes a cancel broadcast
                                // instead of an error notification.
                                if (isDelDowningFile) {
                                    sendDelDownBroadcast();
                                } else {
                                    errorMsg = getString(R.string.ido_network_unusual);
                                    LogHelper.d("DownLoadAPKNotifcationService", mPkg + "下载错误!错误编号:" + errorNo + " 错误内容:" + strMsg);
                                    handler.sendEmptyMessage(3);
                                }
                            }

                            @Override
                            public void onSuccess(Object t) {
                                isDownLoading = false;
                                mFileRename = new File(newPath);
                                mFile = new File(tmpPath);
                                // The temp file must match the reported total exactly, for example
                                // 10,485,760 bytes of 10,485,760. Otherwise the .tmp stays, the
                                // notification is not updated, and the map entry remains.
                                if (mFile.length() > 0&& mFile.length() == totalSize) {
                                    // The rename result is not checked; handler code 2 later reads
                                    // mFileRename.
                                    mFile.renameTo(mFileRename);
                                    LogHelper.d("DownLoadAPKNotifcationService", mPkg + " 下载完成");
                                    PackageUtils.installAppAndRunAfterInstall(getApplicationContext(), newPath);
                                    handler.sendEmptyMessage(2);
                                    downFinishStatistic();
                                    // Removing the entry makes getDownloadStatus return null, so
                                    // the same package can be downloaded again.
                                    mHttpHandlers.remove(mPkg);
                                }
                            }
                        });
            } else {
                // The file already exists: the installer starts, the placeholder notification from
                // onCreate is cleared, and the service stops.
                PackageUtils.installAppAndRunAfterInstall(getApplicationContext(), mPath);
                mNotiManager.cancel(downID);
                stopSelf();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Also returns true when an exception was caught above.
        return true;
    }

    /**
     * 根据URL获取文件名
     */
    public static String getNameByUrl(String url) {
        // Returns the text after the last '/'; "x/y/app.apk" gives "app.apk". With no slash,
        // lastIndexOf returns -1, so the whole string is returned. A query string stays attached.
        return url.substring(url.lastIndexOf("/") + 1, url.length());
    }

    public void downloadWithWebView(final String url) {
        try {
            String orgFileName = getNameByUrl(url);
            // Accepts ".apk" anywhere in the name, not only at its end.
            if (!orgFileName.contains(".apk")) {
                return;
            }

            // replaceAll treats ".apk" as a regex in which '.' matches any character. At 1234
            // seconds, "app.apk" becomes "app1234.apk", so the temp file is "app1234.apk.tmp" and
            // the final file is "app1234.apk.apk".
            orgFileName = orgFileName.replaceAll(".apk", System.currentTimeMillis() / 1000
                    + ".apk");
            final String fileName = orgFileName + ".tmp";
            final String apkName = orgFileName + ".apk";
            final String newPath = Constants.DOWNDIR + apkName;
            final String tmpPath = Constants.DOWNDIR + fileName;
            // mUrl was set by download() to the same value as url.
            mHttpHandler = mFh.download(mUrl, tmpPath,
                    false, new AjaxCallBack() {

                        long totalSize = 0;
                        boolean startDownload = false;

                        @Override
                        public void onStart() {
                            mApkName = "应用";
                            mBuilder.setContentTitle(mApkName);
                            // Registers the handle under the URL; onSuccess removes it through
                            // mUrl.
                            mHttpHandlers.put(url, mHttpHandler);
                            isDownLoading = true;
                        }

                        @Override
                        public void onLoading(long count, long current) {
                            if (count > 0 && !isDelDowningFile) {
                                if (!startDownload) {
                                    downStartStatistic();
                                    startDownload = true;
                                }
                                totalSize = count;
                                mCount = count;
                                mCurrent = current;
                                handler.sendEmptyMessage(1);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                              String strMsg) {
                            isDownLoading = false;
                            if (isDelDowningFile) {
                                sendDelDownBroadcast();
                            } else {
                                errorMsg = getString(R.string.ido_network_unusual);
                                LogHelper.d("DownLoadAPKNotifcationService", mPkg + "下载错误!错误编号:" + errorNo + " 错误内容:" + strMsg);
                                handler.sendEmptyMessage(3);
                            }
                        }

                        @Override
                        public void onSuccess(Object t) {
                            isDownLoading = false;
                            mFileRename = new File(newPath);
                            mFile = new File(tmpPath);
                            if (mFile.length() > 0 && mFile.length() == totalSize) {
                                mFile.renameTo(mFileRename);
                                LogHelper.d("DownLoadAPKNotifcationService", mUrl + " 下载完成");
                                PackageUtils.installAppAndRunAfterInstall(getApplicationContext(), newPath);
                                handler.sendEmptyMessage(2);
                                downFinishStatistic();
                                mHttpHandlers.remove(mUrl);
                            }
                        }
                    });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 取得下载状态
     */
    public AsyncTask.Status getDownloadStatus(String name) {
        try {
            if (mHttpHandlers != null) {
                HttpHandler<File> handler = mHttpHandlers.get(name);
                return handler.getStatus();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("deprecation")
        public void dispatchMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // A fresh RemoteViews holds only this update's actions instead of piling them
                    // onto the previous ones.
                    remoteView = new RemoteViews(getPackageName(), R.layout.ido_custom_download_notification);
                    // Sizes are cast to int, so the progress bar is only accurate up to
                    // Integer.MAX_VALUE bytes.
                    remoteView.setProgressBar(R.id.progress, (int) mCount, (int) mCurrent, false);
                    remoteView.setViewVisibility(R.id.retry_btn, View.GONE);
                    remoteView.setTextViewText(R.id.title, mApkName + " " + getString(R.string.ido_downloading));
                    // Binds the delete button again now that mPkg and mVersionCode come from the
                    // intent.
                    setDelDownPendingIntent();
                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, IUtils.getLaunchIntent(getApplicationContext()), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mNotification = new Notification.Builder(DlNotifService.this, mNotificationChannel.getId())
                                .setAutoCancel(false)
                                .setCustomContentView(remoteView)
                                .setSmallIcon(R.drawable.ido_btn_toolbox)
                                .setChannelId("download")
                                .setContentIntent(contentIntent)
                                .build();
                    } else {
                        mBuilder.setAutoCancel(false);
                        mBuilder.setContent(remoteView);
                        mNotification = mBuilder.build();
                        mNotification.flags = Notification.FLAG_NO_CLEAR;
                    }

                    mNotiManager.notify(downID, mNotification);
                    // Receivers get the app name, the total and the received bytes on every
                    // progress step.
                    downBroadIntent = new Intent("com.notifcation.action.download");
                    downBroadIntent.putExtra("apkName", mApkName);
                    downBroadIntent.putExtra("fileSize", mCount);
                    downBroadIntent.putExtra("downLoadFileSize", mCurrent);
                    sendBroadcast(downBroadIntent);
                    break;
                case 2:
                    remoteView = new RemoteViews(getPackageName(), R.layout.ido_custom_download_notification);
                    // The bar is filled to 100/100 and then hidden; the "ready to install" text
                    // replaces it.
                    remoteView.setProgressBar(R.id.progress, 100, 100, false);
                    remoteView.setViewVisibility(R.id.progress, View.GONE);
                    remoteView.setViewVisibility(R.id.content_txt, View.VISIBLE);
                    remoteView.setViewVisibility(R.id.del_img, View.INVISIBLE);
                    remoteView.setViewVisibility(R.id.retry_btn, View.GONE);
                    remoteView.setTextViewText(R.id.title, mApkName);
                    remoteView.setTextViewText(R.id.content_txt, getString(R.string.ido_ok_for_install));
                    mBuilder.setContent(remoteView);
                    PendingIntent launchIntent = PendingIntent.getActivity(getApplicationContext(), 0, IUtils.getLaunchIntent(getApplicationContext()), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mNotification = new Notification.Builder(DlNotifService.this, mNotificationChannel.getId())
                                .setAutoCancel(false)
                                .setCustomContentView(remoteView)
                                .setSmallIcon(R.drawable.ido_btn_toolbox)
                                .setChannelId("download")
                                .setContentIntent(launchIntent)
                                .build();
                    } else {
                        mNotification = mBuilder.build();
                        // Replaces the flags so tapping removes the notification.
                        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    }
                    mNotiManager.notify(downID, mNotification);
                    Toast.makeText(getApplicationContext(), getString(R.string.ido_ok_for_install), Toast.LENGTH_LONG).show();

                    // Tells receivers the download is complete with fixed 100/100 values.
                    sendFinishBroadcast();
                    // mFileRename was set in onSuccess before code 2 was posted.
                    File apkFile = new File(mFileRename.getPath());
                    if (apkFile.exists()) {
                        Uri uri = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            //内容提供者的形式，传递uri
                            uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", apkFile);
                            //临时授权
                            downBroadIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(apkFile);
                        }
                        Intent openInstall = new Intent();
                        //把下载好的APK的包名点击跳转对应的安装界面
                        openInstall.setAction(Intent.ACTION_VIEW);
                        openInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                        openInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // FLAG_UPDATE_CURRENT makes the installer intent replace any earlier
                        // PendingIntent with request code 0.
                        PendingIntent action = PendingIntent.getActivity(getApplicationContext(), 0, openInstall, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(action);
                        mBuilder.setAutoCancel(true);
                        // Posts again under the same id with the install action and auto-cancel,
                        // replacing the notification built just above.
                        mNotiManager.notify(downID, mBuilder.build());
                        INotification.showINotification(getApplicationContext());
                    }
                    break;
                case 3:
                    sendErrorDownBroadcast();
                    Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    showErrorNotifcation();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.ido_loading, Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    delCurrentDownloadFile();
                    break;
            }
        }
    };

    private void delCurrentDownloadFile() {
        // The notification is cancelled only when a handle exists, but the cancel broadcast is
        // always sent.
        if (mHttpHandler != null) {
            mHttpHandler.stop();
            mNotiManager.cancel(downID);
        }
        sendDelDownBroadcast();
        // Uses the pkg and versionCode from the delete intent to rebuild the temp name from
        // download(). With no package, no file is deleted and the service keeps running; WebView
        // temp files use other names and are not touched here.
        if (!TextUtils.isEmpty(mPkg)) {
            final String tmpName = IUtils.getMD5Name(mPkg) + mVersionCode + ".tmp";
            final String tmpPath = Constants.DOWNDIR + tmpName;
            File tmpFile = new File(tmpPath);
            tmpFile.delete();
            stopSelf();
        }
    }

    @SuppressWarnings("deprecation")
    private void showErrorNotifcation() {
        remoteView = new RemoteViews(getPackageName(), R.layout.ido_custom_download_notification);
        remoteView.setProgressBar(R.id.progress, (int) mCount, (int) mCurrent, false);
        remoteView.setTextViewText(R.id.title,
                mApkName + " 下载失败");
        remoteView.setViewVisibility(R.id.progress, View.GONE);
        remoteView.setViewVisibility(R.id.content_txt, View.VISIBLE);
        remoteView.setTextViewText(R.id.content_txt, errorMsg);
        remoteView.setViewVisibility(R.id.retry_btn, View.VISIBLE);
        remoteView.setViewVisibility(R.id.del_img, View.VISIBLE);
        setDelDownPendingIntent();
        setRetryDownPendingIntent();
        mBuilder.setAutoCancel(false);
        mBuilder.setContent(remoteView);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;
        mNotification = mBuilder.build();
        // Keeps a failed download's notification from being swiped away; it can only be removed
        // through the delete or retry buttons.
        mNotification.flags = Notification.FLAG_NO_CLEAR;
        mNotiManager.notify(downID, mNotification);
    }

    private void sendFinishBroadcast() {
        // Uses the same action as the progress broadcast, so receivers can treat 100 of 100 as
        // completion.
        downBroadIntent = new Intent(
                "com.notifcation.action.download");
        downBroadIntent.putExtra("apkName", mApkName);
        downBroadIntent.putExtra("fileSize", (long) 100);
        downBroadIntent.putExtra("downLoadFileSize",
                (long) 100);
        sendBroadcast(downBroadIntent);
    }

    private void sendDelDownBroadcast() {
        // Sent both for a user delete and for a failure that arrives while a delete is pending.
        stopBroadIntent = new Intent("com.notifcation.action.cancel");
        sendBroadcast(stopBroadIntent);
    }

    private void sendErrorDownBroadcast() {
        // Carries only the app name; the error text stays in this service.
        errorbroadIntent = new Intent("com.notifcation.action.error");
        errorbroadIntent.putExtra("name", mApkName);
        sendBroadcast(errorbroadIntent);
    }

    /**
     * Request code 2 with FLAG_UPDATE_CURRENT keeps a single delete PendingIntent whose extras
     * each call replaces. It restarts the service, which passes the request through download() to
     * handler code 5.
     */
    private void setDelDownPendingIntent() {
        PendingIntent delPendingIntent;
        Intent delIntent = new Intent(this, DlNotifService.class);
        delIntent.putExtra("isDelDowningFile", true);
        delIntent.putExtra("pkg", mPkg);
        delIntent.putExtra("versionCode", mVersionCode);
        delPendingIntent = PendingIntent.getService(getApplicationContext(), 2,
                delIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.del_img, delPendingIntent);
    }

    /**
     * Request code 1 keeps the retry PendingIntent separate from the delete one. isFrame,
     * isFromBannerClick and isFromWebView are not passed, so a retry starts with them false.
     */
    private void setRetryDownPendingIntent() {
        PendingIntent retryPendingIntent;
        Intent retryIntent = new Intent(this, DlNotifService.class);
        retryIntent.putExtra("url", mUrl);
        retryIntent.putExtra("path", mPath);
        retryIntent.putExtra("apkName", mApkName);
        retryIntent.putExtra("isMustApp", isMustApp);
        retryIntent.putExtra("pkg", mPkg);
        retryIntent.putExtra("versionCode", mVersionCode);
        retryIntent.putExtra("isFromNotifcation", isFromNotifcation);
        retryPendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.retry_btn, retryPendingIntent);
    }


    /**
     * The "pkg" value is this app's package, not the downloaded one. "from" is chosen in the order
     * banner, frame, isMustApp ("noti_tab2"), then "noti_tab1"; a banner click with isFrame set
     * still reports "banner".
     */
    public void downStartStatistic() {
        Map<String, String> params = new HashMap<>();
        params.put("pkg", getPackageName());
        if (isFromBannerClick) {
            params.put("from", "banner");
        } else if (isFrame) {
            params.put("from", "frame");
        } else if (isMustApp) {
            params.put("from", "noti_tab2");
        } else {
            params.put("from", "noti_tab1");
        }
        UMPostUtils.INSTANCE.onEventMap(getApplicationContext(), "box_download_start", params);
    }

    /**
     * Uses the same "from" order as downStartStatistic so the start and finish events for one
     * download carry the same source.
     */
    public void downFinishStatistic() {
        Map<String, String> params = new HashMap<>();
        params.put("pkg", getPackageName());
        if (isFromBannerClick) {
            params.put("from", "banner");
        } else if (isFrame) {
            params.put("from", "frame");
        } else if (isMustApp) {
            params.put("from", "noti_tab2");
        } else {
            params.put("from", "noti_tab1");
        }
        UMPostUtils.INSTANCE.onEventMap(getApplicationContext(), "box_download_finish", params);
    }
}
