package com.lanvenor.autoupdater.downloader;

import androidx.core.app.NotificationCompat;

/** What a download tells, on the main thread; silent when it is a pre-download. */
public interface TaskListener {

    /**
     * ProgressNotifier shows a total of zero or less as an indeterminate bar.
     */
    void onProgress(String taskId, NotificationCompat.Builder notificationBuilder, long downloaded, long total, boolean silent);

    void onComplete(String taskId, String filePath, boolean silent);

    void onError(String taskId, boolean silent);
}
