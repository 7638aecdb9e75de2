/*
 * Hosts a WebView on BASE_PATH with back, reload and settings controls. onCreate wires the views,
 * then initData configures the WebView, exposes KWebvJSInterface to page JavaScript and loads the
 * page. After every page finish, a pending KWebvJSInterface.cIconBean leads to a shortcut dialog.
 * That dialog appears once the icon downloads and a 5 s delay passes, unless back or destroy has
 * set stopDialog. Links to other hosts open in an external browser, and usage events go through
 * UMPostUtils.
 */
package com.dt.h5toolbox

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenvivel.umlibrary.UMPostUtils
import com.zenvivel.utils.NetWorkUtils
import com.dt.h5toolbox.bean.CIconBean
import com.dt.h5toolbox.download.DownloadManager
import com.dt.h5toolbox.global.SharedPre
import com.dt.h5toolbox.view.CreateIconDialog
import com.idoabout.body.About
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.BitmapCallback
import com.lzy.okgo.model.Response

class KWebvActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Starts as JUMP_INNER_APP and is replaced by the "jumpType" intent extra in onCreate. onClick
     * uses it to decide where the settings button leads.
     */
    private var jumpType = JUMP_INNER_APP
    private var mRlroot: RelativeLayout? = null
    private var mLlreflesh: LinearLayout? = null
    private var mBackImgBtn: ImageButton? = null
    private var mSettingBtn: ImageButton? = null
    private var mContext: Context? = null
    private var mWebView: WebView? = null
    /**
     * Shared by the delayed dialog runnable and by onBackPressed/onDestroy. It is reset to false
     * when a dialog is requested and set to true to cancel one still waiting out its delay.
     */
    var stopDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.h5b_main_layout)
        mContext = this@KWebvActivity
        initView()
        initData()
        // Read after initData, so loading has already begun with the default value. Only onClick
        // and the notification event depend on it.
        if (null != intent) {
            jumpType = intent.getIntExtra("jumpType", JUMP_INNER_APP)
            if (jumpType == JUMP_FROM_NOTIFCATION) {
                UMPostUtils.onEvent(this, "notih5box_click")
            }
        }
    }

    private fun initView() {
        mRlroot = findViewById(R.id.rl_root)
        mWebView = findViewById(R.id.webview)
        mLlreflesh = findViewById(R.id.ll_reflesh)
        mBackImgBtn = findViewById(R.id.ibtn_back)
        mSettingBtn = findViewById<ImageButton>(R.id.ibtn_setting).also { it.setOnClickListener(this) }
        // The !! relies on h5b_main_layout having these ids; if one is missing, onCreate throws.
        mLlreflesh!!.setOnClickListener(this)
        mBackImgBtn!!.setOnClickListener(this)
    }

    private fun initData() {
        try {
            // Runs on every page finish. The static bean is cleared after use, so one bean yields
            // one dialog request rather than one per load.
            val callBack: WebViewCallBack = object : WebViewCallBack {
                override fun onPageFinished() {
                    if (KWebvJSInterface.cIconBean != null) {
                        alertCreateIconDialog(KWebvJSInterface.cIconBean!!)
                        KWebvJSInterface.cIconBean = null
                    }
                }
            }
            mWebView!!.webViewClient = MyWebViewClient(callBack)
            mWebView!!.webChromeClient = WebChromeClient()
            // Page JavaScript reaches this KWebvJSInterface object under the global name JSNAME
            // ("NativeInterface").
            mWebView!!.addJavascriptInterface(
                KWebvJSInterface(applicationContext, this),
                JSNAME
            )
            mWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // 30L * 1024 * 1024 = 31,457,280 bytes.
            mWebView!!.settings.setAppCacheMaxSize(30L * 1024 * 1024)
            mWebView!!.settings.allowFileAccessFromFileURLs = false
            mWebView!!.settings.allowUniversalAccessFromFileURLs = false
            // KWebvWebInterface holds this WebView, and onDestroy releases it only while it is
            // still this instance.
            KWebvWebInterface.setMWebView(mWebView)
            mWebView!!.loadUrl(BASE_PATH)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun alertCreateIconDialog(cIconBean: CIconBean) {
        stopDialog = false
        val title =
            "建议在桌面创建快捷方式，方便以后浏览<font color='#fe653c'>" + cIconBean.name + "</font>"
        // The dialog depends on the icon at cIconBean.icon downloading. Only onSuccess is
        // overridden, so a failed download shows no dialog.
        OkGo.get<Bitmap>(cIconBean.icon)
            .cacheMode(CacheMode.DEFAULT)
            .execute(object : BitmapCallback() {
                override fun onSuccess(response: Response<Bitmap>) {
                    // Runs 5000 ms after the icon arrives and only if stopDialog is still false.
                    // Backing out or destroying within that window cancels it.
                    Handler().postDelayed({
                        if (!stopDialog) {
                            analyDialogShow(cIconBean.url)
                            // Only a confirm is handled: it logs the creation, stores cIconBean.id
                            // through SharedPre.setCreateIconUrl and dismisses the dialog.
                            CreateIconDialog(mContext, R.style.dialog, title) { dialog, confirm ->
                                if (confirm) {
                                    analyDialogCreate(cIconBean.url)
                                    SharedPre.setCreateIconUrl(mContext!!, cIconBean.id)
                                    dialog.dismiss()
                                }
                            }.show()
                        }
                    }, 5000)
                }
            })
    }

    /**
     * This method and analyDialogCreate each send a one-entry map {"url": url}, each under its own
     * event name.
     */
    fun analyDialogShow(url: String) {
        val map = HashMap<String, String>()
        map["url"] = url
        UMPostUtils.onEventMap(mContext!!, "h5_popup", map)
    }

    fun analyDialogCreate(url: String) {
        val map = HashMap<String, String>()
        map["url"] = url
        UMPostUtils.onEventMap(mContext!!, "h5_popup_create", map)
    }

    /**
     * A null view gives a null id, so no branch matches.
     */
    override fun onClick(view: View?) {
        val viewId = view?.id
        when {
            viewId == R.id.ll_reflesh -> {
                reload()
            }
            // This steps back through WebView history first and otherwise calls the superclass
            // back handling directly, so the override's stopDialog = true does not run on this
            // path. Exceptions are swallowed.
            viewId == R.id.ibtn_back -> {
                try {
                    if (mWebView != null) {
                        if (mWebView?.canGoBack()!!) {
                            mWebView?.goBack()
                            return
                        }
                    }
                    super.onBackPressed()
                } catch (e: Exception) {
                }
            }
            // Any jumpType other than the two constants makes the settings button do nothing.
            viewId == R.id.ibtn_setting -> {
                if (jumpType == JUMP_INNER_APP) {
                    val about = About.getInstance(this)
                    about.jumpAboutActivity()
                } else if (jumpType == JUMP_FROM_NOTIFCATION) {
                    val intent = Intent("com.notification.setting")
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * This loads BASE_PATH afresh rather than reloading the current URL, so the user returns to
     * the start page.
     */
    private fun reload() {
        mWebView!!.loadUrl(BASE_PATH)
    }

    override fun onResume() {
        super.onResume()
        // Uses the same name as onPause so the resume and pause events pair up.
        UMPostUtils.onFragmentResume(this, "NewH5BoxActivity")
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onFragmentPause(this, "NewH5BoxActivity")
    }

    override fun onDestroy() {
        super.onDestroy()
        // 关闭后不再弹出创建快捷方式的框
        stopDialog = true
        // Clears the shared WebView only if no other activity has replaced it since.
        if (KWebvWebInterface.getMWebView() == mWebView) {
            KWebvWebInterface.destroyWebView()
        }
        // 退出时释放下载任务监听
        DownloadManager.destroy()
        // The WebView is detached from mRlroot before being destroyed. The field is nulled so
        // later back presses take the null branch.
        if (mWebView != null) {
            mRlroot!!.removeView(mWebView)
            mWebView!!.destroy()
            mWebView = null
        }
    }

    override fun onBackPressed() {
        if (mWebView != null) {
            if (mWebView!!.canGoBack()) {
                mWebView!!.goBack()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
        // 取消弹框
        stopDialog = true
    }

    /**
     * Only requestCode 888 is handled. RESULT_FIRST_USER counts as cancel and RESULT_OK as
     * success. Any other code, RESULT_CANCELED included, is logged as failure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val REQUEST_CONFIRM = 888
        if (requestCode == REQUEST_CONFIRM) {
            when (resultCode) {
                RESULT_FIRST_USER -> {
                    UMPostUtils.onEvent(this, "dl_install_cannel")
                }
                RESULT_OK -> {
                    UMPostUtils.onEvent(this, "dl_install_ok")
                }
                else -> {
                    UMPostUtils.onEvent(this, "dl_install_failed")
                }
            }
        }
    }

    class MyWebViewClient(val callBack: WebViewCallBack) :
        WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            // 原生接口只留给盒子自己的页面，其他网站的链接交给浏览器打开
            val host = Uri.parse(url).host ?: ""
            if (host == Uri.parse(BASE_PATH).host || host == "h5box.example" || host.endsWith(".h5box.example")) {
                return false
            }
            view?.let { NetWorkUtils.startBrowserByRI(it.context, url) }
            return true
        }

        override fun onPageFinished(view: WebView?, url: String) {
            // Matches "h5box.example" anywhere in the URL, path or query included, not just in the
            // host.
            if (!TextUtils.isEmpty(url) && url.contains("h5box.example")) {
                UMPostUtils.onPageStart("h5box.example")
            }
            callBack.onPageFinished()
        }

        override fun onReceivedSslError(
            webView: WebView?,
            sslErrorHandler: SslErrorHandler,
            sslError: SslError?
        ) {
            // Every certificate error cancels the load; there is no exception list.
            sslErrorHandler.cancel()
        }
    }

    interface WebViewCallBack {
        fun onPageFinished()
    }

    companion object {
        val JUMP_INNER_APP = 0
        val JUMP_FROM_NOTIFCATION = 1
        val BASE_PATH = "https://wall.app.example:8080/#/"
        val JSNAME = "NativeInterface"
    }
}
