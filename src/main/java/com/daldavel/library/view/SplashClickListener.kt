/*
 * Handles a tap on one item of the current splash page: it logs a click event, moves the host to
 * its next page, then either opens the item's link or starts an APK download. index picks the item
 * within the page's mtArray. The page is the host's current index, read before the host moves on.
 */
package com.daldavel.library.view

import android.os.Environment
import android.view.View
import api.download.API_DownloadMgr
import api.webview.API_WebView
import com.zenvivel.umlibrary.StatisticsAgent
import com.zenvivel.utils.NetworkUtil
import java.io.File
import java.util.HashMap

internal class SplashClickListener(private val host: SplashView, private val index: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        val map = HashMap<String, String>()
        // The event key is the item index and the value is the current page's mtpId; a missing id
        // gives the text "null".
        map[index.toString()] =
            host.getResponse()?.mtpArray?.get(host.getCurrentIndex())?.mtpId.toString()
        StatisticsAgent.onEvent(host.context, "flash_click", map)
        // The tapped item is the one shown before the layout moves on.
        val current = host.getCurrentIndex()
        // 刷新布局
        host.setCurrentIndex(host.getNextIndex())
        host.refresh()
        // 开始跳转
        val mtType =
            host.getResponse()?.mtpArray?.get(current)?.mtArray?.get(index)?.mtType
        // Any mtType other than 2, null included, is handled as a link; 2 means an app download.
        if (mtType != 2) {
            // The in-app web view is used when its singleton exists; otherwise NetworkUtil opens
            // the URL.
            if (API_WebView.getInstance() != null) {
                API_WebView.getInstance().startWebViewActivity(
                    host.context,
                    host.getResponse()?.mtpArray!![current].mtArray!![index].mtDetail!!.mtUrl,
                    host.getResponse()?.mtpArray!![current].mtArray!![index].mtId
                )
            } else {
                NetworkUtil.openUrl(
                    host.context,
                    host.getResponse()?.mtpArray!![current].mtArray!![index].mtDetail!!.mtUrl
                )
            }
        } else {
            val imageUrl =
                host.getResponse()?.mtpArray!![current].mtArray!![index].mtDetail!!.mtImage
            val apkUrl =
                host.getResponse()?.mtpArray!![current].mtArray!![index].mtDetail!!.mtUrl
            val pkg =
                host.getResponse()?.mtpArray!![current].mtArray!![index].mtDetail!!.mtPackageName
            val appName =
                host.getResponse()?.mtpArray!![current].mtArray!![index].mtName
            val versionCode =
                host.getResponse()?.mtpArray!![current].mtArray!![index].mtDetail!!.mtVersionCode.toString()

            // Files are named package_version.apk in IBOX/download, so package a.b with version 7
            // gives .../IBOX/download/a.b_7.apk.
            val targetPath =
                Environment.getExternalStorageDirectory().toString() + File.separator + "IBOX/download/" + pkg + "_" + versionCode + ".apk"
            try {
                val downloadDir = File(Environment.getExternalStorageDirectory(), "IBOX/download")
                // The canonical path must stay inside the download folder. A package name holding
                // ../ would resolve outside it, and the tap then starts nothing.
                if (!File(targetPath).canonicalPath.startsWith(downloadDir.canonicalPath + File.separator)) {
                    return
                }
                // Without the download manager, the APK URL is opened instead.
                if (API_DownloadMgr.getInstance() != null) {
                    API_DownloadMgr.getInstance().addNewDownload(
                        apkUrl,
                        appName,
                        targetPath,
                        pkg,
                        imageUrl,
                        true,
                        null,
                        API_DownloadMgr.DL_TYPE.Flash,
                        host.context
                    )
                } else {
                    NetworkUtil.openUrl(host.context, apkUrl)
                }
            } catch (e: Exception) {
                // Only the download step is inside this try; failures there are printed and the
                // tap ends quietly.
                e.printStackTrace()
            }

        }
    }
}
