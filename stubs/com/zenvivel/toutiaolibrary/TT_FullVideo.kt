// Stand-in for the maker's Toutiao (Pangle) full-screen video ad (com.zenvivel.toutiaolibrary), which
// needs the Pangle SDK and its ad service. It "loads" a plain placeholder ad for the slot and tells the
// listener it is ready; show(activity) shows it full screen over the activity. A listener that leaves
// onFullScreenVideoCachedReady to the interface's default (whose caller has no show call) gets it
// shown when loaded, unless the activity is finishing. A tap on the ad is a click, its close control
// closes it; an empty slot id fails with onError.
package com.zenvivel.toutiaolibrary

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import api.ttfullvideo.FullVideo_API_TT

class TT_FullVideo : FullVideo_API_TT() {

    private val handler = Handler(Looper.getMainLooper())
    private var dialog: Dialog? = null
    private var loaded: TTFullVideoListener? = null

    override fun LoadTTFullVideo(
        activity: Activity, AppId: String, CodeId: String, Interval: Int, needFB: Boolean,
        orientation: Int, callBack: TTFullVideoListener
    ) {
        handler.postDelayed({
            if (CodeId.isEmpty()) {
                callBack.onError(-1, "empty ad slot id")
                return@postDelayed
            }
            loaded = callBack
            callBack.onFullScreenVideoCachedReady()
            val byDefault = callBack.javaClass.getMethod("onFullScreenVideoCachedReady").declaringClass.isInterface
            if (byDefault && !activity.isFinishing && !activity.isDestroyed) show(activity)
        }, LOAD_MILLIS)
    }

    fun show(activity: Activity) {
        val callBack = loaded ?: return
        loaded = null
        val ad = TextView(activity).apply {
            text = "广告"
            textSize = 32f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A))
            setOnClickListener { callBack.onObVideoBarClick() }
        }
        val close = TextView(activity).apply {
            text = "关闭"
            textSize = 18f
            setPadding(32, 16, 32, 16)
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
        }
        val root = FrameLayout(activity).apply {
            addView(ad)
            addView(close, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        }
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(root)
            setCancelable(false)
            close.setOnClickListener {
                dismiss()
                callBack.onObClose()
            }
            show()
        }
        callBack.onObShow()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
    }

    private companion object {
        const val LOAD_MILLIS = 500L
    }
}
