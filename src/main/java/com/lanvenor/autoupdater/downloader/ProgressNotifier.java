/*
 * Mirrors a download's progress in a notification whose id is the task id's hash, and cancels that
 * notification when the download completes or fails. A completed, non-silent download's file goes
 * to the package installer. Silent tasks never post a notification.
 */
package com.lanvenor.autoupdater.downloader;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.lanvenor.autoupdater.utils.AppUtils;

/** Shows a download's progress in a notification, and installs the APK when it is done. */
public class ProgressNotifier implements TaskListener {
    private final Context context;
    private final NotificationManager notificationManager;

    public ProgressNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onProgress(String taskId, NotificationCompat.Builder notificationBuilder, long downloaded, long total, boolean silent) {
        if (silent) {
            return;
        }
        // Integer percentage: 512 of 2048 bytes gives 25. A total of zero or less gives 0 and
        // makes the bar below indeterminate.
        int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
        notificationBuilder.setProgress(100, percent, total <= 0).setContentText(percent + "%").setOngoing(true);
        // Using the same id makes each update replace the previous notification, and lets
        // onComplete and onError cancel it.
        notificationManager.notify(taskId.hashCode(), notificationBuilder.build());
    }

    @Override
    public void onComplete(String taskId, String filePath, boolean silent) {
        notificationManager.cancel(taskId.hashCode());
        if (!silent) {
            AppUtils.installApk(context, filePath);
        }
    }

    @Override
    public void onError(String taskId, boolean silent) {
        notificationManager.cancel(taskId.hashCode());
    }
}
