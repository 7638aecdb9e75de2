/*
 * Pre-initialises Umeng with the channel's key, sets up third-party SDKs only once a stored flag
 * is true, and registers a ProcessLifecycleObserver on the process lifecycle. Activity callbacks
 * keep the observer's nowShowActivityName on the last created or resumed activity, and limitName
 * lists the screens on which a return from background must not open the full-video ad.
 * isFullVideoIng is shared global state the observer reads before launching that ad.
 */
package com.valvovo.flashlight

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.dt.idobox.mgr.ChannelMgr
import com.zenvivel.umlibrary.UMPostUtils
import com.valvovo.flashlight.util.SharedPref
import com.valvovo.flashlight.util.Utils

class MyApplication : Application() {

    private val lifecycleObserver by lazy {
        ProcessLifecycleObserver(this).apply {
            // Matched against the simple class name, since check keeps only the text after the
            // last dot.
            limitName = arrayOf(
                "SplashActivity",
                "FullVideoActivity",
                "TTFsEpVkActivity",
                "TTFsVkActivity",
                "TTDelegateActivity",
                "TTLPActivity",
                "TastefulThemeActivity",
                "Stub_Standard_Portrait_Activity",
                "WXEntryActivity"
            )
        }
    }

    companion object {
        var isFullVideoIng = false
    }

    override fun onCreate() {
        super.onCreate()
        UMPostUtils.preInit(this, ChannelMgr.getUmengKey(this), ChannelMgr.getUmengChannel(this))

        // Defaults to false, so until the flag is stored, third-party SDKs are not set up here.
        if (SharedPref.getInstance(this)
                .getBoolean("flashlight_first", false)
        ) {
            Utils.initThirdSdk(this)
        }
        initSplashProcessLife()
    }


    /*监听进入前台状态/返回前台状态*/
    private fun initSplashProcessLife() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.e("onActivityCreated", activity.localClassName)
                // localClassName drops the app package prefix but can still hold sub-package dots.
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityStarted(activity: Activity) {

            }

            override fun onActivityResumed(activity: Activity) {
                Log.e("onActivityResumed", activity.localClassName)
                // Updating on resume as well keeps the name right when the user goes back to an
                // older activity in the stack.
                lifecycleObserver.nowShowActivityName = activity.localClassName
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

        })
    }
}
