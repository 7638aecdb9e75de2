/*
 * Stand-in for afinal's AjaxCallBack (net.tsz.afinal, not served; the maker's SDK kept a copy under
 * com.dt.idobox.AfinalHttp): what a download tells its caller, on the main thread.
 */
package com.dt.idobox.AfinalHttp;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count: the whole file's bytes (-1 unknown); current: the bytes the file holds now */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo: the HTTP status, 0 when there is none */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
