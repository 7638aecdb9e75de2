/*
 * Opens a URL in the API_WebView activity when that singleton exists, and otherwise passes it to
 * NetWorkUtils.startBrowserByRI.
 */
package com.dt.idobox.mgr;

import android.content.Context;

import api.webview.API_WebView;

import com.zenvivel.utils.NetWorkUtils;

public class WebViewMgr {


	public void startWebViewActivity(Context context, String url, String title) {
		if (null != API_WebView.getInstance()) {
			API_WebView.getInstance().startWebViewActivity(context, url, title);
		} else {
			NetWorkUtils.startBrowserByRI(context, url);
		}
	}


}
