/*
 * Holds a single shared WebView and pushes download events into its page by loading javascript:
 * URLs that call the page's sendStartMessage, sendFinishMessage and setDownloadProgress functions.
 * Each call is skipped when no WebView is set or the package name is empty, and destroyWebView
 * clears the reference so that later calls do nothing.
 */
package com.dt.h5toolbox

import android.text.TextUtils
import android.webkit.WebView

object KWebvWebInterface{

    private var mWebView: WebView? = null

    fun getMWebView(): WebView? {
        return mWebView
    }

    fun setMWebView(webView: WebView?) {
        this.mWebView = webView
    }

    /**
     * 下载开始，通知js
     */
    fun webInterfaceDownloadStart(packageName: String) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            // packageName is inserted between single quotes as a JavaScript string literal.
            mWebView!!.loadUrl("javascript:sendStartMessage('$packageName')")
        }

    }

    /**
     * 下载完成通知js
     */
    fun webInterfaceDownloadSuccess(packageName: String) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            mWebView!!.loadUrl("javascript:sendFinishMessage('$packageName')")
        }

    }

    fun webInterfaceDownloading(packageName: String, progress: Int, id: Int, type: Int) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            // id is passed as a bare number and type as a quoted string; packageName only decides
            // whether the call is made.
            mWebView!!.loadUrl("javascript:setDownloadProgress($progress,$id,'$type')")
        }
    }

    fun webInterfaceDownloading(packageName: String, progress: Int, id: String, type: String) {
        if (mWebView != null && !TextUtils.isEmpty(packageName)) {
            // Unlike the Int overload, both id and type are quoted here.
            mWebView!!.loadUrl("javascript:setDownloadProgress($progress,'$id','$type')")
        }
    }

    fun destroyWebView(){
        if(mWebView != null){
            mWebView!!.destroy()
            mWebView = null
        }
    }

}
