/*
 * Tracks one file download through the HTTP library's callback and reports it to the page bridge
 * KWebvWebInterface. Progress percentages are stored per package name in
 * DownloadManager.mDLProgressMap and pushed to the page. On success, failure or cancel, the URL's
 * handler is removed from mDLManagerMap. A finished file is checked with
 * PackageUtils.checkApkValidity; a failed check or a missing file starts the same download again
 * through a new callback with the same identifiers.
 */
package com.dt.h5toolbox.download;

import android.content.Context;

import com.zenvivel.umlibrary.UMPostUtils;
import com.zenvivel.utils.PackageUtils;
import com.dt.h5toolbox.KWebvWebInterface;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class DownloadCallBack extends RequestCallBack<File>{
    protected String url;
    protected int progress;
    private Context mContext;
    /**
     * id stays -1 under the String-identifier constructor; each reporting branch tests id != -1 to
     * choose between the int and the String identifier pair.
     */
    private int id = -1;
    private int type = -1;
    private String packageName;

    /**
     * Used when the page identifies a download by int id and type; tId and tType stay null.
     */
    public DownloadCallBack(String url, String packageName, String downFilePath ,Context context, int id, int type) {
        this.url = url;
        this.packageName = packageName;
        this.mContext = context;
        this.id = id;
        this.type = type;
        this.downFilePath = downFilePath;
    }
    private String tId,tType;
    /**
     * String-identifier variant; id and type keep their -1 defaults, which routes every report
     * through tId and tType.
     */
    public DownloadCallBack(String url, String packageName, String downFilePath ,Context context, String tid, String ttype) {
        this.url = url;
        this.packageName = packageName;
        this.mContext = context;
        this.tId = tid;
        this.tType = ttype;
        this.downFilePath = downFilePath;
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        // Dropping the URL's handler marks the download as no longer running; the progress entry
        // for the package is cleared too.
        if(DownloadManager.getInstance(mContext).mDLManagerMap.containsKey(url))
            DownloadManager.getInstance(mContext).mDLManagerMap.remove(url);

        if (DownloadManager.mDLProgressMap.containsKey(packageName))
            DownloadManager.mDLProgressMap.remove(packageName);
        else if (DownloadManager.mDLProgressMap.containsKey(packageName))
            DownloadManager.mDLProgressMap.remove(packageName);
        error.printStackTrace();
    }

    @Override
    public void onLoading(long total, long current, boolean isUploading) {
        super.onLoading(total, current, isUploading);
        // Multiplying before dividing keeps integer division from truncating: total 2,000,000 and
        // current 500,000 give 50,000,000 / 2,000,000 = 50.
        progress = (int)((current * 100) / total);
        if (DownloadManager.mDLProgressMap != null)
            DownloadManager.mDLProgressMap.put(packageName, progress);

        // Sends the percentage with whichever identifier pair this callback was built with.
        if (id != -1) {
            KWebvWebInterface.INSTANCE.webInterfaceDownloading(packageName, progress, id, type);
        } else {
            KWebvWebInterface.INSTANCE.webInterfaceDownloading(packageName, progress, tId, tType);
        }
    }

    @Override
    public void onSuccess(ResponseInfo<File> responseInfo) {
        if(DownloadManager.getInstance(mContext).mDLManagerMap.containsKey(url))
            DownloadManager.getInstance(mContext).mDLManagerMap.remove(url);
        if (DownloadManager.mDLProgressMap.containsKey(packageName))
            DownloadManager.mDLProgressMap.remove(packageName);
        // downFilePath is the local target given to the constructor; whether it exists decides
        // between verifying the file and fetching it again.
        File file = new File(downFilePath);
        if (file.exists()) {
            try {
                // A file that fails validation is logged as an analytics event, deleted and
                // downloaded again, and return skips the success report. If the check itself
                // throws, the exception is only printed and the download is still reported as
                // successful.
                if (!PackageUtils.checkApkValidity(mContext, file.getAbsolutePath())) {
                    UMPostUtils.INSTANCE.onEvent(mContext, "dl_sha1_noEqual");
                    file.delete();
                    restartDownload();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            KWebvWebInterface.INSTANCE.webInterfaceDownloadSuccess(packageName);
        } else {
            restartDownload();
        }
    }
    private String downFilePath;
    private void restartDownload() {
        // A fresh callback is built so progress restarts from zero, keeping the same URL, path and
        // identifier pair as this one.
        RequestCallBack dlCallBack = null;
        if (id != -1) {
            dlCallBack = new DownloadCallBack(url, packageName, downFilePath, mContext, id, type);
        } else {
            dlCallBack = new DownloadCallBack(url, packageName, downFilePath, mContext, tId, tType);
        }
        // If the network is down at this point, DownloadManager only shows a toast, so the retry
        // is dropped.
        DownloadManager.getInstance(mContext).download(url, downFilePath, true, true, dlCallBack);
    }

    @Override
    public void onCancelled() {
        // Unlike a failure, a cancel leaves the package's entry in mDLProgressMap.
        super.onCancelled();
        if(DownloadManager.getInstance(mContext).mDLManagerMap.containsKey(url))
            DownloadManager.getInstance(mContext).mDLManagerMap.remove(url);
    }

    @Override
    public void onStart() {
        setRate(50);
        // The page is told the download began before any onLoading progress arrives.
        KWebvWebInterface.INSTANCE.webInterfaceDownloadStart(packageName);
    }
}
