/*
 * Stand-in for afinal's FinalHttp (net.tsz.afinal, not served; the maker's SDK kept a copy under
 * com.dt.idobox.AfinalHttp): starts file downloads (HttpHandler).
 */
package com.dt.idobox.AfinalHttp;

import java.io.File;

public class FinalHttp {

	/** Downloads url into the file target, continuing a partial file when isResume. */
	public HttpHandler<File> download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
		HttpHandler<File> handler = new HttpHandler<File>(url, target, isResume, callBack);
		handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return handler;
	}
}
