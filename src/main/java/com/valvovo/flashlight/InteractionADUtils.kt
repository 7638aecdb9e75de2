/*
 * Loads a video through TT_FullVideo for the given activity and slot id. Each listener callback is
 * turned into an event name, sent with UMPostUtils.onEvent, and the name depends on the page
 * string. Only the three page names in the when blocks produce events, so any other page sends
 * nothing. Errors are still logged for every page. Each call replaces tt with a new TT_FullVideo,
 * so only the latest instance is kept. The completion and close callbacks do nothing.
 */
package com.valvovo.flashlight

import android.app.Activity
import android.util.Log

import api.ttfullvideo.FullVideo_API_TT

import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.umlibrary.UMPostUtils

object InteractionADUtils {
    /**
     * Overwritten on every call to showHalfInteraction, so it holds the loader from the most
     * recent call.
     */
    private var tt :TT_FullVideo? = null
    fun  showHalfInteraction(cxt: Activity,page: String,posid: String){
        tt = TT_FullVideo()
        tt?.let {
            it.LoadTTFullVideo(cxt, "YOUR_TT_APP_ID", posid,1,false, 1,object : FullVideo_API_TT.TTFullVideoListener {
                override fun onError(code: Int, message: String) {
                    // The page string picks the event name; for example "TimeActivity" sends
                    // "timer_halfscreen_chaping_pullfailed". The log line is written for any page.
                    when(page){
                        "CountDownActivity"->UMPostUtils.onEvent(cxt,"countdown_halfscreen_chaping_pullfailed")
                        "TimeActivity"->UMPostUtils.onEvent(cxt,"timer_halfscreen_chaping_pullfailed")
                        "MainActivity"->UMPostUtils.onEvent(cxt,"main_chaping_pullfailed")
                    }
                    Log.e("FullVideoError",message+"--"+code)
                }

                override fun onObShow() {
                    when(page){
                        "CountDownActivity"->UMPostUtils.onEvent(cxt,"countdown_halfscreen_chaping_show")
                        "TimeActivity"->UMPostUtils.onEvent(cxt,"timer_halfscreen_chaping_show")
                        "MainActivity"->UMPostUtils.onEvent(cxt,"main_chaping_show")
                    }
                }

                // Left empty, so finishing the video sends no event.
                override fun onVideoComplete() {

                }

                // Left empty, so closing sends no event.
                override fun onObClose() {

                }

                // Unlike the error and show events, the "MainActivity" names here and for skip
                // carry no "halfscreen" part.
                override fun onObVideoBarClick() {
                    when(page){
                        "CountDownActivity"->UMPostUtils.onEvent(cxt,"countdown_halfscreen_chaping_click")
                        "TimeActivity"->UMPostUtils.onEvent(cxt,"timer_halfscreen_chaping_click")
                        "MainActivity"->UMPostUtils.onEvent(cxt,"main_chaping_click")
                    }
                }

                override fun onSkippedVideo() {
                    when(page){
                        "CountDownActivity"->UMPostUtils.onEvent(cxt,"countdown_halfscreen_chaping_skip")
                        "TimeActivity"->UMPostUtils.onEvent(cxt,"timer_halfscreen_chaping_skip")
                        "MainActivity"->UMPostUtils.onEvent(cxt,"main_chaping_skip")
                    }

                }

            })
        }
    }
}
