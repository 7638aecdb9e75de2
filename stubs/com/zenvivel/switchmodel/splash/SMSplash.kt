// Stand-in for the maker's splash ad service (com.zenvivel.switchmodel, not served). With the
// "splash" switch closed it fails at once; open, it shows a plain placeholder ad in the builder's
// ViewGroup, counts its seconds down on it and then reports success. A tap on it is a click, which
// ends the ad, as does its activity finishing.
package com.zenvivel.switchmodel.splash

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.zenvivel.switchmodel.SMHolder

class SMSplash internal constructor(private val holder: SMHolder) {

    fun createSplashView(builder: SplashViewBuilder) {
        val callBack = builder.callback ?: return
        val group = builder.group
        if (group == null || !holder.isOpen(builder.activity, "splash")) {
            callBack.onFailed()
            return
        }
        val handler = Handler(Looper.getMainLooper())
        val ad = TextView(builder.activity).apply {
            gravity = Gravity.CENTER
            textSize = 28f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0))
            setOnClickListener {
                handler.removeCallbacksAndMessages(null)
                callBack.onClick()
            }
        }
        group.addView(ad, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        callBack.onShow()
        var left = builder.seconds
        handler.post(object : Runnable {
            override fun run() {
                // The ad belongs to its screen: once that is closing it tells nothing more.
                if (builder.activity.isFinishing) return
                if (left > 0) {
                    ad.text = "广告 $left"
                    left--
                    handler.postDelayed(this, 1000)
                } else {
                    group.removeView(ad)
                    callBack.onSuccess()
                }
            }
        })
    }
}
