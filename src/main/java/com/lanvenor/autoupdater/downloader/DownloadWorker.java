/*
 * Downloads one update APK on a shared executor and reports progress, completion or failure to a
 * listener on the main thread. init must be called before start, since run uses the task id and
 * listener it sets; with newTask the task is stored in DataKeeper at init. Whenever a run ends
 * without a finished file, after a stop or a failure, the task and its sizes are saved again so a
 * later run can resume; the entry is deleted only once the file exists.
 */
package com.lanvenor.autoupdater.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.lanvenor.autoupdater.datakeeper.DataKeeper;
import com.lanvenor.autoupdater.datakeeper.bean.DownloadTaskBean;
import com.lanvenor.autoupdater.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * One download on the service's executor: the APK goes to filePath + ".tmp" (resumed with a Range
 * request when breakpoints are supported) and is renamed to filePath once whole. The task is kept
 * in the DataKeeper until then.
 */
public class DownloadWorker implements Runnable {
    private final Context context;
    private final DownloadTaskBean task;
    private final ThreadPoolExecutor executor;
    private final NotificationCompat.Builder notificationBuilder;
    private final boolean newTask;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These are set from other threads while run works on the executor, hence volatile.
     */
    private volatile boolean breakPointSupport;
    private volatile boolean preDownload;
    private volatile boolean running;
    /**
     * Checked before each buffer is read, so stop() ends the transfer within one read.
     */
    private volatile boolean stopped;
    private String taskId;
    private TaskListener listener;

    public DownloadWorker(Context context, DownloadTaskBean task, ThreadPoolExecutor executor,
                          NotificationCompat.Builder notificationBuilder, String packageName,
                          boolean breakPointSupport, boolean preDownload, boolean newTask) {
        this.context = context;
        this.task = task;
        this.executor = executor;
        this.notificationBuilder = notificationBuilder;
        this.breakPointSupport = breakPointSupport;
        this.preDownload = preDownload;
        this.newTask = newTask;
    }

    public void init(String taskId, TaskListener listener) {
        this.taskId = taskId;
        this.listener = listener;
        if (newTask) {
            new DataKeeper(context).saveTask(task);
        }
    }

    public void start() {
        stopped = false;
        running = true;
        // running is set here rather than in run, so isRunning is true from the moment the task is
        // queued.
        executor.execute(this);
    }

    public void stop() {
        stopped = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void setBreakPointSupport(boolean breakPointSupport) {
        this.breakPointSupport = breakPointSupport;
    }

    public void setPreDownload(boolean preDownload) {
        this.preDownload = preDownload;
    }

    @Override
    public void run() {
        final File file = new File(task.getFilePath());
        try {
            // A file already at the final path counts as done: no request is made and completion
            // is reported.
            if (!file.exists()) {
                download(file, new File(task.getFilePath() + ".tmp"));
            }
            if (file.exists()) {
                new DataKeeper(context).deleteTask(taskId);
                // preDownload is copied now because it may change before the posted runnable runs.
                final boolean silent = preDownload;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(taskId, file.getPath(), silent);
                    }
                });
            } else {
                new DataKeeper(context).saveTask(task);
            }
        } catch (IOException e) {
            Logger.warn("AutoUpdater", "Download of " + task.getDownloadUrl() + " failed: " + e);
            new DataKeeper(context).saveTask(task);
            final boolean silent = preDownload;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(taskId, silent);
                }
            });
        } finally {
            running = false;
        }
    }

    private void download(File file, File part) throws IOException {
        // Resume only when breakpoints are supported and a partial file exists; e.g. 400 bytes on
        // disk asks for "bytes=400-".
        long from = breakPointSupport && part.exists() ? part.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(task.getDownloadUrl()).openConnection();
        try {
            if (from > 0) {
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 means the server sent the whole file despite any Range, so the count restarts
            // at 0 and the stream below overwrites the partial file instead of appending.
            if (code == HttpURLConnection.HTTP_OK) {
                from = 0;
            }
            long length = connection.getContentLengthLong();
            // For a 206 the length is only the remainder: 400 bytes kept plus 600 sent gives 1000.
            // An unknown length gives -1.
            final long total = length < 0 ? -1 : from + length;
            task.setTotalSize(total);
            long done = from;
            int shown = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part, from > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.setDownloadedSize(done);
                    // Posts only when the whole percent changes, e.g. 20,000 of 2,000,000 bytes is
                    // 1, so posts follow percent steps rather than every buffer; with no total it
                    // stays 0 and posts once.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != shown) {
                        shown = percent;
                        final long downloaded = done;
                        final boolean silent = preDownload;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(taskId, notificationBuilder, downloaded, total, silent);
                            }
                        });
                    }
                }
            }
            if (stopped) {
                return;
            }
            // A short read with a known size fails instead of renaming a truncated file into
            // place.
            if (total >= 0 && done != total) {
                throw new IOException("Got " + done + " of " + total + " bytes");
            }
            if (!part.renameTo(file)) {
                throw new IOException("Could not rename " + part);
            }
        } finally {
            connection.disconnect();
        }
    }
}
