/*
 * Shows a full-screen video ad behind a loading dialog, then closes itself. onCreate opens the
 * dialog, picks an ad slot by distribution channel and starts loading; the listener callbacks
 * dismiss the dialog, send analytics events and finish the activity. The isActivityShow flag, kept
 * by onResume and onPause, decides whether a ready ad is shown or dropped.
 * MyApplication.isFullVideoIng stays true from the end of onCreate until onDestroy.
 */
package com.valvovo.flashlight

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import api.ttfullvideo.FullVideo_API_TT

import com.cybeno.flashlight.BuildConfig
import com.dt.idobox.mgr.ChannelMgr
import com.zenvivel.toutiaolibrary.TT_FullVideo
import com.zenvivel.umlibrary.UMPostUtils
import com.valvovo.flashlight.dialog.LoadingDialog

class FullVideoActivity : AppCompatActivity() {
    private var tt: TT_FullVideo? = null
    /**
     * Read only when the ad finishes caching; if the activity has been paused by then, the ad is
     * discarded instead of shown.
     */
    private var isActivityShow: Boolean = false
    var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingDialog = LoadingDialog(this@FullVideoActivity, "视频正在加载中,请稍等...").apply {
            show()
        }
        // Only the "huawei" channel gets the first slot id; every other channel gets the second.
        if (ChannelMgr.getUmengChannel(this).equals("huawei")) {
            showInteraction("954217653")
        } else {
            showInteraction("948393341")
        }
        MyApplication.isFullVideoIng = true
    }

    private fun showInteraction(adSlotId: String) {
        tt = TT_FullVideo()
        tt?.LoadTTFullVideo(this, BuildConfig.TT_APPID, adSlotId, 1, false, 1, object : FullVideo_API_TT.TTFullVideoListener {
            override fun onFullScreenVideoCachedReady() {
                // Only show the ad if the activity is still in the foreground
                if (isActivityShow) {
                    loadingDialog?.dismiss()
                    tt?.show(this@FullVideoActivity)
                } else {
                    // If the ad becomes ready while the activity is paused, it is not kept, and
                    // the activity closes.
                    tt = null
                    loadingDialog?.dismiss()
                    finish()
                }
            }

            override fun onObClose() {
                finish()
            }

            override fun onObShow() {
                loadingDialog?.dismiss()
                UMPostUtils.onEvent(applicationContext, "fullscreen_chaping_show")
            }

            override fun onVideoComplete() {
            }

            // A failed load closes the activity so the user is not left on the loading dialog.
            override fun onError(code: Int, message: String) {
                UMPostUtils.onEvent(applicationContext, "fullscreen_chaping_pullfailed")
                Log.e("FullVideoError", "$message--$code")
                loadingDialog?.dismiss()
                finish()
            }

            override fun onObVideoBarClick() {
                UMPostUtils.onEvent(applicationContext, "fullscreen_chaping_click")
            }

            override fun onSkippedVideo() {
                UMPostUtils.onEvent(applicationContext, "fullscreen_chaping_skip")
            }
        })
    }


    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
        isActivityShow = true
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
        isActivityShow = false
    }

    override fun finish() {
        super.finish()
        // Passing zero for both animations turns off the exit transition each time any callback
        // calls finish.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        MyApplication.isFullVideoIng = false
    }
}
