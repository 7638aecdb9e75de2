// Stand-in for xUtils 2's HttpHandler (com.lidroid.xutils, not served): one download started by
// HttpUtils. It hands its callbacks to the main looper; cancel() stops the transfer and calls
// onCancelled at once, so a caller that drops the task from its table there sees it gone on return.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHandler<T> {
    public enum State { WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled, done;
    private volatile HttpURLConnection connection;

    private HttpHandler(RequestCallBack<T> callBack) {
        this.callBack = callBack;
    }

    /** Stops the download; the callback's onCancelled runs before this returns, and nothing after it. */
    public void cancel() {
        if (cancelled || done) return;
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        if (callBack != null) callBack.onCancelled();
    }

    /** HttpUtils.download's work: url into target on the executor (see there). */
    public static HttpHandler<File> download(Executor executor, int timeout, String url, String target,
                                             boolean autoResume, boolean autoRename, RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<>(callBack);
        executor.execute(() -> handler.run(timeout, url, new File(target), autoResume, autoRename));
        return handler;
    }

    private void run(int timeout, String url, File file, boolean autoResume, boolean autoRename) {
        if (cancelled) return;
        started();
        HttpURLConnection conn = null;
        try {
            // Each download gets one attempt here, so a failed connection or read goes straight to
            // onFailure, whereas xUtils retries a failed request through its retry handler.
            long have = autoResume && file.isFile() ? file.length() : 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            if (code >= 300) throw new HttpException("HTTP " + code + ": " + url, null);
            if (code != HttpURLConnection.HTTP_PARTIAL) have = 0;
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : have + length, current = have, sent = -1, last = 0;
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, have > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.nanoTime() / 1000000;
                    if (now - last >= (callBack == null ? 1000 : callBack.getRate())) {
                        loading(total, sent = current);
                        last = now;
                    }
                }
            }
            if (cancelled) return;
            if (sent != current) loading(total, current);
            Matcher name = FILENAME.matcher(String.valueOf(conn.getHeaderField("Content-Disposition")));
            if (autoRename && name.find()) {
                File renamed = new File(dir, new File(name.group(1)).getName());
                if (file.renameTo(renamed)) file = renamed;
            }
            success((T) file);
        } catch (Exception e) {
            if (!cancelled) failure(e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void started() {
        post(false, () -> callBack.onStart());
    }

    private void loading(long total, long current) {
        post(false, () -> callBack.onLoading(total, current, false));
    }

    private void success(T result) {
        // The ResponseInfo given here holds only the file, unlike xUtils, whose ResponseInfo also
        // carries the response's status code and headers.
        post(true, () -> callBack.onSuccess(new ResponseInfo<>(result)));
    }

    private void failure(Exception e) {
        HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e.toString(), e);
        post(true, () -> callBack.onFailure(error, error.getMessage()));
    }

    private void post(boolean last, Runnable call) {
        MAIN.post(() -> {
            if (cancelled || done) return;
            if (last) done = true;
            if (callBack != null) call.run();
        });
    }
}
