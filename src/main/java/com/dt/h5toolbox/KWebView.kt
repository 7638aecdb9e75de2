/*
 * Hosts a WebView page with back and setting buttons inside a LinearLayout, and can offer a
 * desktop-shortcut dialog once pages finish loading. The constructor inflates the layout and wires
 * the back button. load() then configures the WebView, with its client, JavaScript bridge, no
 * caching and file access turned off, and opens the base path. After each finished page, any
 * CIconBean left in KWebvJSInterface's shared field is taken once, and a shortcut dialog is
 * scheduled. The stopDialog flag, set by back navigation and by destory(), cancels a dialog that
 * has not yet appeared.
 */
package com.dt.h5toolbox

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout

import api.h5tbx.KWebViewInterface

import com.zenvivel.umlibrary.UMPostUtils
import com.zenvivel.utils.NetWorkUtils
import com.dt.h5toolbox.bean.CIconBean
import com.dt.h5toolbox.global.SharedPre
import com.dt.h5toolbox.view.CreateIconDialog
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.BitmapCallback
import com.lzy.okgo.model.Response

class KWebView(val mActivity: Activity) : LinearLayout(mActivity),KWebViewInterface {
    /**
     * Relies on init having built mWebView already; after destory() the WebView is null, so
     * initData skips all setup.
     */
    override fun load() {
        initData()
        UMPostUtils.onEvent(mActivity, "newh5box_load")
    }

    var mInflater: LayoutInflater?=null
    var mWebView:WebView?=null
    var mBackImgBtn:ImageButton?=null
    var mSettingImgBtn:ImageButton?=null
    /**
     * Cleared when a dialog is requested and read only when the delayed task fires, so setting it
     * in between suppresses that dialog.
     */
    var stopDialog:Boolean=false
    init {
        mInflater=LayoutInflater.from(mActivity)
        initView()
    }

    fun initView(){

        // Inflated without a parent and then attached with addView, so this layout is the view's
        // only container.
        var view=mInflater!!.inflate(R.layout.h5b_main_layout,null)

        mWebView=view.findViewById<WebView>(R.id.webview)
        mBackImgBtn=view.findViewById<ImageButton>(R.id.ibtn_back)
        mSettingImgBtn=view.findViewById<ImageButton>(R.id.ibtn_setting)
        mBackImgBtn!!.setOnClickListener {
            if(mWebView!=null){
                if (mWebView!!.canGoBack()) {
                    mWebView!!.goBack() // goBack()表示返回WebView的上一页面
                    // Set only when there was a page to go back to, so a dialog pending from the
                    // page being left will not show.
                    stopDialog=true
                }
            }

        }

        addView(view)


    }

    fun setSettingOnClickListener(listener: OnClickListener) {
        if(mSettingImgBtn!=null){
            mSettingImgBtn!!.setOnClickListener(listener)
        }
    }

    fun alertCreateIconDialog(cIconBean:CIconBean){


        // Resets any earlier back-press cancellation so this new request can show.
        stopDialog=false


        var title="建议在桌面创建快捷方式，方便以后浏览<font color='#fe653c'>${cIconBean.name}</font>"
        // The dialog is scheduled only from onSuccess, so a failed icon download means no dialog
        // appears for this bean.
        OkGo.get<Bitmap>(cIconBean.icon)
                .cacheMode(CacheMode.NO_CACHE)
                .execute(object : BitmapCallback(){
                    override fun onSuccess(response: Response<Bitmap>?) {
                        // Waits 5000 ms and checks stopDialog at that moment, so a back press or
                        // destory() within those 5 seconds cancels the dialog.
                        Handler().postDelayed(Runnable {
                            if(!stopDialog){

                                analyDialogShow(cIconBean.url)
                                var dialog= CreateIconDialog(mActivity, R.style.dialog,title, object : CreateIconDialog.OnCloseListener {
                                    override fun onClick(dialog: Dialog?, confirm: Boolean) {
                                        // Only a confirm is handled here: it logs the event,
                                        // stores the bean's id rather than its url, and dismisses
                                        // the dialog.
                                        if (confirm) {
                                            analyDialogCreate(cIconBean.url)

                                            SharedPre.setCreateIconUrl(mActivity,cIconBean.id)

                                            dialog!!.dismiss()
                                        }

                                    }
                                })
                                dialog.show()
                            }
                        },5000)



                    }
                })



    }
    /**
     * Sends the "h5_popup" analytics event with the page url as its only map entry.
     */
    fun analyDialogShow(url:String){
        var map=HashMap<String,String>()
        map["url"]=url
        UMPostUtils.onEventMap(mActivity, "h5_popup",map)
    }
    /**
     * Same shape as analyDialogShow, but logs the "h5_popup_create" event.
     */
    fun analyDialogCreate(url:String){
        var map=HashMap<String,String>()
        map["url"]=url
        UMPostUtils.onEventMap(mActivity, "h5_popup_create",map)
    }

    private fun initData() {
        try {
            if (mWebView != null) {
                var callBack=object:WebViewCallBack{
                    override fun onPageFinished() {
                        // Reads the static bean and clears it, so each bean prompts at most once
                        // even though every page finish runs this.
                        if(KWebvJSInterface.cIconBean!=null){
                            alertCreateIconDialog(KWebvJSInterface.cIconBean!!)
                            KWebvJSInterface.cIconBean=null
                        }
                    }
                }

                mWebView!!.webViewClient=MyWebViewClient(callBack)
                mWebView!!.webChromeClient = WebChromeClient()
                mWebView!!.addJavascriptInterface(KWebvJSInterface(mActivity.applicationContext, mActivity),KWebvActivity.JSNAME)
                mWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE

                mWebView!!.settings.setAllowFileAccessFromFileURLs(false)
                mWebView!!.settings.setAllowFileAccess(false)
                mWebView!!.settings.setAllowUniversalAccessFromFileURLs(false)
                // Hands the same WebView to KWebvWebInterface, so that interface acts on this
                // page.
                KWebvWebInterface.setMWebView(mWebView!!)
                mWebView!!.isFocusable = true
                mWebView!!.requestFocus()
                // Restores focus on press and release and returns false, so the WebView still
                // receives and handles the touch itself.
                mWebView!!.setOnTouchListener(OnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> if (!v.hasFocus())
                            v.requestFocus()
                    }
                    false
                })




                mWebView!!.loadUrl(KWebvActivity.BASE_PATH)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun destory() {
        // Set before destroying so a delayed dialog task still waiting will not show after
        // teardown.
        stopDialog=true
        if (mWebView != null) {

            mWebView!!.destroy()
            mWebView = null
        }
    }



    class MyWebViewClient(val callBack:WebViewCallBack) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            // 原生接口只留给盒子自己的页面，其他网站的链接交给浏览器打开
            val host = Uri.parse(url).host ?: ""
            if (host == Uri.parse(KWebvActivity.BASE_PATH).host || host == "pages.example" || host.endsWith(".pages.example")) {
                return false
            }
            if (view != null) {
                NetWorkUtils.startBrowserByRI(view.context, url)
            }
            return true
        }

        override fun onPageFinished(view: WebView?, url: String) {
            if(!TextUtils.isEmpty(url)){
                // This is a substring test on the whole url, so it also matches when
                // "pages.example" appears only in a path or query.
                if(url.contains("pages.example")){
                    UMPostUtils.onPageStart("pages.example")
                }
            }
            callBack.onPageFinished()

        }

        override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler, sslError: SslError?) {
            // Cancelling aborts any page whose certificate fails validation, instead of proceeding
            // with it.
            sslErrorHandler.cancel()
        }
    }




    interface WebViewCallBack{
        fun onPageFinished()
    }

    companion object {
        private val APP_CACHE_DIRNAME = "/webcache"
    }

}
