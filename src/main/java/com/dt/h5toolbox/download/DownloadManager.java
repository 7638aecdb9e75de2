/*
 * Keeps process-wide download state in static fields. mDLManagerMap maps each URL to its running
 * HttpHandler for cancellation, and mDLProgressMap maps package names to percentages written by
 * DownloadCallBack. getInstance must run before the other members because it lazily creates the
 * singleton, both synchronized maps and the stored Context, which download uses for its network
 * check and toast. destroy cancels all tasks and nulls every static field, so the next getInstance
 * starts from scratch.
 */
package com.dt.h5toolbox.download;

import android.content.Context;
import android.widget.Toast;

import com.zenvivel.utils.NetWorkUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**业务逻辑类，用于接下downmanager*/
public class DownloadManager {
    private static DownloadManager mInstance;
    HttpUtils mHttpUtils;
    public static Map<String, HttpHandler> mDLManagerMap = null;//用于保存下载任务
    public static Map<String, Integer> mDLProgressMap = null;//用于保存下载进度
    /**
     * Only the first Context passed to getInstance is kept, until destroy clears it.
     */
    private static Context mContext;

    public DownloadManager() {

    }

    public static DownloadManager getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new DownloadManager();
        }
        if (mDLManagerMap == null) {
            mDLManagerMap = Collections
                    .synchronizedMap(new HashMap<String, HttpHandler>());
        }
        if (mDLProgressMap == null) {
            mDLProgressMap = Collections
                    .synchronizedMap(new HashMap<String, Integer>());
        }
        if (mContext == null) {
            mContext = context;
        }
        return mInstance;
    }

    public void download(final String url , String downPath, boolean breakpoint, boolean isRange, RequestCallBack<File> callBack) {
        if (NetWorkUtils.isNetworkAvailable(mContext)) {
            if (null == mHttpUtils) {
                // One client, created on the first download, is shared by all later downloads; it
                // takes 10000 as its timeout value and runs at most 3 request threads.
                mHttpUtils = new HttpUtils(10000);
                mHttpUtils.configRequestThreadPoolSize(3);
            }
            HttpHandler<File> downloadHandler = mHttpUtils.download(url, downPath, breakpoint, isRange, callBack);
            // Starting the same URL again replaces its stored handler, so cancel(url) then reaches
            // only the newest task.
            mDLManagerMap.put(url,downloadHandler);
        } else {
            Toast.makeText(mContext, "未联接网络", Toast.LENGTH_SHORT).show();
        }
        // The all-cancelled flag is reset even when no download started because the network was
        // unavailable.
        if (isAllCancel) {
            isAllCancel = false;//如果全部被取消，再重新添加
        }
    }

    public void cancel(String url) {
        if (mDLManagerMap.containsKey(url)) {
            // The handler is cancelled before its entry is removed, so the URL can be downloaded
            // again afterwards.
            mDLManagerMap.get(url).cancel();
            mDLManagerMap.remove(url);
        }
    }

    public static void cancelAll() {
        Set<Map.Entry<String, HttpHandler>> set = mDLManagerMap.entrySet();
        Iterator<Map.Entry<String, HttpHandler>> it = set.iterator();
        while (it.hasNext()) {
            // 每轮重新取迭代器，取消的任务会从表中移除
            it = set.iterator();
            String key = it.next().getKey();
            if (mDLManagerMap.containsKey(key)) {
                mDLManagerMap.get(key).cancel();
            }
        }
        // Set after the loop so download can tell that every task was cancelled and clear the flag
        // on the next start.
        isAllCancel = true;
    }

    public static boolean isAllCancel = false;//全部取消时为true

    public static void destroy() {
        if (mDLManagerMap != null) {
            cancelAll();
        }
        // With the maps null, getInstance must be called again before download, cancel or
        // cancelAll.
        mDLManagerMap = null;
        mDLProgressMap = null;
        mInstance = null;
        mContext = null;
    }
}
