/*
 * Stand-in for afinal's HttpHandler (net.tsz.afinal, not served; the maker's SDK kept a copy under
 * com.dt.idobox.AfinalHttp): one download into a file over HttpURLConnection, on the AsyncTask pool.
 * Its callback hears onStart, onLoading with the whole size, then onSuccess with the file or
 * onFailure (also after stop()).
 */
package com.dt.idobox.AfinalHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> extends AsyncTask<Object, Object, Object> {
	private static final int UPDATE_START = 1, UPDATE_LOADING = 2;

	private final String url;
	private final File target;
	private final boolean isResume;
	private final AjaxCallBack<T> callBack;
	private volatile boolean isStop;
	private int errorNo;

	HttpHandler(String url, String target, boolean isResume, AjaxCallBack<T> callBack) {
		this.url = url;
		this.target = new File(target);
		this.isResume = isResume;
		this.callBack = callBack;
	}

	/** Ends the download; the callback hears onFailure. */
	public void stop() {
		isStop = true;
	}

	@Override
	protected Object doInBackground(Object... params) {
		publishProgress(UPDATE_START);
		HttpURLConnection conn = null;
		try {
			long have = isResume && target.isFile() ? target.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				errorNo = code;
				throw new IOException("HTTP " + code + " " + url);
			}
			if (code == HttpURLConnection.HTTP_OK) {
				have = 0;
			}
			long length = conn.getContentLengthLong();
			long count = length < 0 ? -1 : have + length, current = have, shown = 0;
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, have > 0)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isStop) {
						throw new IOException("user stop");
					}
					out.write(buffer, 0, n);
					current += n;
					if (System.currentTimeMillis() - shown > 200) {
						shown = System.currentTimeMillis();
						publishProgress(UPDATE_LOADING, count, current);
					}
				}
			}
			publishProgress(UPDATE_LOADING, count, current);
			return target;
		} catch (IOException e) {
			return e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (values[0].equals(UPDATE_START)) {
			callBack.onStart();
		} else {
			callBack.onLoading((Long) values[1], (Long) values[2]);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(Object result) {
		if (result instanceof Throwable) {
			callBack.onFailure((Throwable) result, errorNo, ((Throwable) result).getMessage());
		} else {
			callBack.onSuccess((T) result);
		}
	}
}
