/*
 * Holds one download's state as plain fields; DataKeeper stores and rebuilds all seven, and
 * DownloadWorker updates the sizes while it runs.
 */
package com.lanvenor.autoupdater.datakeeper.bean;

/** A download of the updater: where it comes from, where it goes, how far it got. */
public class DownloadTaskBean {
    /**
     * The key under which DataKeeper stores this task, so it must be unique per download.
     */
    private String taskId;
    private String packageName;
    private String fileName;
    /**
     * The finished APK's path; the partial data is written beside it with ".tmp" added.
     */
    private String filePath;
    private String downloadUrl;
    /**
     * Bytes on disk so far, counting any resumed part.
     */
    private long downloadedSize;
    /**
     * Expected full size in bytes, or -1 when the server sends no length.
     */
    private long totalSize;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
