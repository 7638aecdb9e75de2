/*
 * Sends a request to a URL and returns the whole answer body decoded as UTF-8 text. Both public
 * calls go through one private method: a null body makes a plain GET, any other body a form POST.
 * Any status but 200, and any connection or read failure, surfaces as an IOException, and the
 * connection is released on every path.
 */
package com.dt.idobox.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The box's server requests: the answer's body as text, an IOException when there is none. */
public class HttpUtils {
	/**
	 * Milliseconds, used for both the connect and the read timeout, so each wait is capped at 15
	 * seconds on its own.
	 */
	private static final int TIMEOUT = 15000;

	public static String commonGet(Context context, String url) throws IOException {
		return request(url, null);
	}

	/** Posts the form body as it is given. */
	public static String commonPost(Context context, String url, String body) throws IOException {
		return request(url, body);
	}

	private static String request(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + url);
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					data.write(buffer, 0, n);
				}
			}
			return data.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
