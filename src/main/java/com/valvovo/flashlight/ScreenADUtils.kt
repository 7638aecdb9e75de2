/*
 * Loads one video through TT_FullVideo and keeps isHalfScreenIng true while it is in progress. The
 * flag is set before loading. It is cleared 2000 ms after an error, close, bar click or skip,
 * through a runnable posted on mHandler. A show or a completion leaves it true. Except for close
 * and completion, each callback also sends a fixed event name with UMPostUtils.onEvent.
 */
package com.valvovo.flashlight

import android.app.Activity
import android.os.Handler
import android.util.Log

import api.ttfullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.umlibrary.UMPostUtils

object ScreenADUtils {
    private var tt : TT_FullVideo? = null
    var isHalfScreenIng = false
    /**
     * Handler() with no Looper binds to the looper of the current thread, so this object must
     * first be touched on a thread that has one.
     */
    var mHandler = Handler()
    private var posid = "YOUR_TT_AD_SLOT_ID"
    fun showHalfInteraction(cxt: Activity){
        // Set before the load starts, so the flag is already true while the load is pending.
        isHalfScreenIng = true
        tt = TT_FullVideo()
        tt?.let {
            it.LoadTTFullVideo(cxt, "YOUR_TT_APP_ID", posid,1,false, 1,object : FullVideo_API_TT.TTFullVideoListener {
                override fun onError(code: Int, message: String) {
                    // The reset is delayed, so the flag stays true for two seconds after a failed
                    // load.
                    mHandler.postDelayed({
                        isHalfScreenIng = false
                        Log.e("aabb", "postDelayed")
                    }, 2000)
                    UMPostUtils.onEvent(cxt,"halfscreen_chaping_pullfailed")
                    Log.e("HalfVideoError",message+"--"+code)
                }

                override fun onObShow() {
                    UMPostUtils.onEvent(cxt,"halfscreen_chaping_show")
                }

                // Left empty, so completion neither clears the flag nor sends an event.
                override fun onVideoComplete() {


                }

                override fun onObClose() {
                    mHandler.postDelayed({
                        isHalfScreenIng = false
                        Log.e("aabb", "postDelayed")
                    }, 2000)
                }

                override fun onObVideoBarClick() {
                    UMPostUtils.onEvent(cxt,"halfscreen_chaping_click")
                    mHandler.postDelayed({
                        isHalfScreenIng = false
                        Log.e("aabb", "postDelayed")
                    }, 2000)
                }

                override fun onSkippedVideo() {
                    UMPostUtils.onEvent(cxt,"halfscreen_chaping_skip")
                    mHandler.postDelayed({
                        isHalfScreenIng = false
                        Log.e("aabb", "postDelayed")
                    }, 2000)
                }

            })
        }
    }
}
