package com.valvovo.flashlight

import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ProcessLifecycleObserver(val application: MyApplication) : DefaultLifecycleObserver {

    var nowShowActivityName: String? = null //现在展示的页面名字
    /**
     * Lets the first onStart, at process launch, pass without check(); only later onStart calls
     * count as coming back from the background.
     */
    private var isFirstStart = true
    var limitName = arrayOf("SplashActivity")
    private var lastTime: Long = 0
    /** Seconds the app must have been away before its return shows the full-screen ad. */
    private val limitTime = 1

    override fun onCreate(owner: LifecycleOwner) {
        Log.e("AppObserver", "onCreate")
    }

    /*app从后台到前台*/
    override fun onStart(owner: LifecycleOwner) {
        if (isFirstStart) {
            isFirstStart = false
        } else {
            check()
        }

        Log.e("AppObserver", "onStart")
    }

    override fun onResume(owner: LifecycleOwner) {
        Log.e("AppObserver", "onResume")

    }

    override fun onPause(owner: LifecycleOwner) {
        Log.e("AppObserver", "onPause")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.e("AppObserver", "onStop")
        // Records when the whole app went to the background; only onStop updates it.
        lastTime = System.currentTimeMillis()
    }

    /**
     * Back from the background after more than limitTime, on a screen not in limitName (matched by
     * simple name), with no full-screen ad showing and the full-video switch open: the full-screen
     * video ad opens.
     */
    private fun check() {
        val screen = nowShowActivityName?.substringAfterLast('.')
        if (System.currentTimeMillis() - lastTime > limitTime * 1000L && screen !in limitName
            && !MyApplication.isFullVideoIng && ADVConstant.getFullVideoOpen(application)
        ) {
            application.startActivity(
                Intent(application, FullVideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
