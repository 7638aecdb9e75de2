// Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils, not served): real downloads on
// HttpURLConnection (so the JVM's http proxy settings apply) in a small thread pool, resumed with a
// Range request when asked, reporting the real total length.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private final int timeout;
    private int poolSize = 3;
    private ExecutorService pool;

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        poolSize = size;
        return this;
    }

    /**
     * Downloads url into target. autoResume: an existing target is continued from its length (Range);
     * autoRename: the file takes the name the server gives (Content-Disposition), if any.
     */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
                                      RequestCallBack<File> callback) {
        if (pool == null) {
            pool = Executors.newFixedThreadPool(poolSize, r -> {
                Thread t = new Thread(r, "xutils-download");
                t.setDaemon(true);
                return t;
            });
        }
        return HttpHandler.download(pool, timeout, url, target, autoResume, autoRename, callback);
    }
}
