// Stand-in for OkGo's GetRequest (com.lzy.okgo, not served): a GET on HttpURLConnection in a
// background thread, its result handed to the callback on the main looper.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GetRequest<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "okgo");
        t.setDaemon(true);
        return t;
    });

    private final String url;
    private CacheMode cacheMode = CacheMode.NO_CACHE;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    public void execute(AbsCallback<T> callback) {
        POOL.execute(() -> {
            Response<T> response;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setUseCaches(cacheMode != CacheMode.NO_CACHE);
                try {
                    int code = conn.getResponseCode();
                    if (code >= 300) throw new IOException("HTTP " + code + ": " + url);
                    try (InputStream in = conn.getInputStream()) {
                        // isFromCache is always false here, even when CacheMode.DEFAULT lets
                        // HttpURLConnection's cache answer. OkGo marks a response served from its
                        // cache as such.
                        response = new Response<>(callback.convertResponse(in), false, null);
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                response = new Response<>(null, false, e);
            }
            Response<T> result = response;
            MAIN.post(() -> {
                if (result.getException() == null) callback.onSuccess(result);
                else callback.onError(result);
            });
        });
    }
}
