/*
 * Runs app downloads as a started service, with onBind returning null, keeping one worker per task
 * in a map keyed by a UUID built from the file name at the end of the download URL. onCreate
 * builds a single-thread executor, finds the download directory, creates the shared progress
 * listener and restores this package's saved tasks without starting them. An ADD_TASK intent first
 * pushes its breakpoint and pre-download flags into every worker. It then installs an already
 * downloaded file, restarts an idle queued task, or creates and starts a new worker. Any other
 * intent with PRE_DOWNLOAD true registers a receiver that queues a pre-download ADD_TASK when
 * Wi-Fi is connected. Without PRE_DOWNLOAD, that receiver is removed.
 */
package com.lanvenor.autoupdater.downloader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import com.lanvenor.autoupdater.datakeeper.DataKeeper;
import com.lanvenor.autoupdater.datakeeper.bean.DownloadTaskBean;
import com.lanvenor.autoupdater.utils.AppUtils;
import com.lanvenor.autoupdater.utils.IconUtils;
import com.lanvenor.autoupdater.utils.StorageUtils;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class DownloadManagerService extends Service {
    /**
     * Used as both core and maximum pool size, so the executor has a single thread and downloads
     * run one after another.
     */
    private final int maxConcurrent = 1;
    /**
     * Service-wide copies of the last ADD_TASK flags; they are handed to every new worker and
     * pushed into existing ones whenever an intent changes them.
     */
    private boolean breakPointSupport = false;
    private boolean preDownload = false;
    private ThreadPoolExecutor executor;
    private BroadcastReceiver connectionChangeReceiver;
    /**
     * Keyed by taskId, the same value used as the file name on disk; loadTasks replaces the whole
     * map.
     */
    HashMap<String, DownloadWorker> tasks = new HashMap<String, DownloadWorker>();
    NotificationManager notificationManager;
    private File downloadDir;
    private TaskListener taskListener;

    public DownloadManagerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Core and maximum sizes are equal, so the 30-second keep-alive never shrinks the pool;
        // the bounded queue holds up to 2000 waiting runnables, and ThreadPoolExecutor's default
        // policy rejects submissions beyond that with an exception.
        executor = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 30,
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2000));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        downloadDir = StorageUtils.getDownloadDir(this);
        taskListener = new ProgressNotifier(this);
        // getPackageName is never null here, so only this package's saved tasks are restored; they
        // are registered but left stopped until an ADD_TASK for the same id arrives.
        loadTasks(getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read for every intent, not just ADD_TASK, because the non-ADD_TASK branches below
            // use it to decide whether to register or drop the connectivity receiver; this local
            // shadows the field.
            boolean preDownload = intent.getBooleanExtra("PRE_DOWNLOAD", false);
            if (action != null && action.equals("ADD_TASK")) {
                boolean support = intent.getBooleanExtra("BreakPointSupport", false);
                String url = intent.getStringExtra("DownloadUrl");
                // Takes everything after the last slash, so a URL ending in /app-2.apk gives
                // app-2.apk; with no slash, lastIndexOf returns -1 and the whole URL is used.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                // A name-based UUID is deterministic, so the same file name always maps to the
                // same taskId and file path, even when it comes from a different URL;
                // UpdateDialogActivity derives the id the same way.
                String taskId = UUID.nameUUIDFromBytes(fileName.getBytes()).toString();
                // Existing workers are only touched when the flag actually changes, and newly
                // created workers pick up the updated field below.
                if (breakPointSupport != support) {
                    Iterator<String> it = tasks.keySet().iterator();
                    while (it.hasNext()) {
                        tasks.get(it.next()).setBreakPointSupport(support);
                    }
                    breakPointSupport = support;
                }
                if (this.preDownload != preDownload) {
                    Iterator<String> it = tasks.keySet().iterator();
                    while (it.hasNext()) {
                        tasks.get(it.next()).setPreDownload(preDownload);
                    }
                    this.preDownload = preDownload;
                }
                // case 1: file already downloaded
                // case 2: task already in the queue
                // case 3: new task, added to the queue
                int caseIndex = 3;
                // A queued task wins over a file on disk, so a task still in the map goes to case
                // 2 even if its file exists.
                if (tasks.containsKey(taskId)) {
                    caseIndex = 2;
                } else if (new File(downloadDir + "/" + taskId).exists()) {
                    caseIndex = 1;
                }
                if (caseIndex == 1) {
                    // do nothing...
                } else if (caseIndex == 2) {
                    // A repeated ADD_TASK for a task that is already running does nothing.
                    if (!tasks.get(taskId).isRunning()) {
                        tasks.get(taskId).start();
                    }
                } else {
                    DownloadTaskBean taskBean = new DownloadTaskBean();
                    taskBean.setPackageName(getPackageName());
                    taskBean.setDownloadedSize(0L);
                    taskBean.setTotalSize(0L);
                    taskBean.setTaskId(taskId);
                    // The file name is the taskId rather than the URL's name, so the path matches
                    // the existence check used for case 1.
                    taskBean.setFileName(taskId);
                    taskBean.setDownloadUrl(url);
                    taskBean.setFilePath(downloadDir + "/" + taskId);
                    NotificationCompat.Builder notificationBuilder =
                            new NotificationCompat.Builder(this);
                    notificationBuilder.setContentTitle(getString(getApplicationInfo().labelRes))
                            .setLargeIcon(IconUtils.loadIcon(this, getApplicationInfo().icon))
                            .setSmallIcon(android.R.drawable.stat_sys_download);
                    // New workers are passed true as the last constructor argument, while
                    // loadTasks passes false for restored ones; the worker is started before it is
                    // registered, so later intents with the same id reach case 2.
                    DownloadWorker downloadWorker =
                            new DownloadWorker(this, taskBean, executor, notificationBuilder,
                                    getPackageName(), breakPointSupport, this.preDownload, true);
                    downloadWorker.init(taskId, taskListener);
                    downloadWorker.start();
                    tasks.put(taskId, downloadWorker);
                }
                // A pre-download request never installs; the finished file stays on disk until a
                // request without PRE_DOWNLOAD arrives, such as the one from
                // UpdateDialogActivity.startDownload.
                if (caseIndex == 1 && !preDownload) {
                    try {
                        // Mode 644 makes the downloaded file readable by other users so the
                        // package installer can open it; the chmod process is started, but this
                        // code does not wait for it to finish.
                        String[] chmodCommand = {"chmod", "644", downloadDir + "/" + taskId};
                        new ProcessBuilder(chmodCommand).start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppUtils.installApk(this, downloadDir + "/" + taskId);
                }
            } else if (preDownload) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                unregisterConnectionReceiver();
                connectionChangeReceiver = new ConnectionChangeReceiver();
                registerReceiver(connectionChangeReceiver, filter);
            } else if (!preDownload) {
                unregisterConnectionReceiver();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed and workers are stopped before the executor is shut down.
        unregisterConnectionReceiver();
        stopAllTasks();
        executor.shutdown();
    }

    /**
     * Stops and discards every current worker, then rebuilds the map from DataKeeper, loading
     * every package's tasks when packageName is null. Restored workers are initialised but not
     * started.
     */
    private void loadTasks(String packageName) {
        stopAllTasks();
        tasks = new HashMap<String, DownloadWorker>();
        DataKeeper dataKeeper = new DataKeeper(this);
        ArrayList<DownloadTaskBean> taskList = null;
        if (packageName == null) {
            taskList = dataKeeper.getAllTasks();
        } else {
            taskList = dataKeeper.getTasks(packageName);
        }
        if (taskList.size() > 0) {
            for (int i = 0, size = taskList.size(); i < size; i++) {
                DownloadTaskBean task = taskList.get(i);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setContentTitle(getString(getApplicationInfo().labelRes))
                        .setLargeIcon(IconUtils.loadIcon(this, getApplicationInfo().icon))
                        .setSmallIcon(android.R.drawable.stat_sys_download);
                DownloadWorker downloader = new DownloadWorker(this, task, executor,
                        notificationBuilder, packageName, breakPointSupport, preDownload, false);
                downloader.init(task.getTaskId(), taskListener);
                tasks.put(task.getTaskId(), downloader);
            }
        }
    }

    /**
     * Stops each worker but leaves its entry in the map; loadTasks replaces the map after calling
     * this.
     */
    private void stopAllTasks() {
        Iterator<String> it = tasks.keySet().iterator();
        while (it.hasNext()) {
            tasks.get(it.next()).stop();
        }
    }

    /**
     * 实现网络监听
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                try {
                    // The cached version profile JSON; with the empty default, no download is
                    // queued until a profile has been stored.
                    String config = getApplicationContext()
                            .getSharedPreferences("KVP", MODE_PRIVATE)
                            .getString("PROFILE_CACHE", "");
                    if (!config.isEmpty()) {
                        VersionProfile versionProfile = new VersionProfile(config);
                        boolean marketRelay = versionProfile.marketRelay();
                        // When the profile routes updates through a market app, no direct download
                        // is queued.
                        if (!marketRelay) {
                            final Intent startService = new Intent(DownloadManagerService.this, DownloadManagerService.class);
                            startService.setAction("ADD_TASK");
                            // Loops back into onStartCommand as an ADD_TASK flagged as
                            // pre-download, so the file is fetched but not installed.
                            startService.putExtra("PRE_DOWNLOAD", true);
                            startService.putExtra("BreakPointSupport", versionProfile.breakpointSupport());
                            startService.putExtra("DownloadUrl", versionProfile.downloadUrl());
                            startService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startService(startService);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The null check makes this safe to call repeatedly; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private void unregisterConnectionReceiver() {
        if (connectionChangeReceiver != null) {
            unregisterReceiver(connectionChangeReceiver);
            connectionChangeReceiver = null;
        }
    }
}
