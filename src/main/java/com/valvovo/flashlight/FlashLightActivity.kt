package com.valvovo.flashlight

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import com.cybeno.flashlight.R
import com.valvovo.flashlight.ui.MainFragment

/**
 * The home screen: hosts MainFragment, gives the back key to it first and hands it the results of
 * the permission requests it makes through this activity.
 */
class FlashLightActivity : FragmentActivity(), MainFragment.MainFragmentStateListener {

    private lateinit var mainFragment: MainFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flashlight)
        mainFragment = supportFragmentManager.findFragmentById(R.id.main_container) as? MainFragment
            ?: MainFragment().also {
                // commitNow attaches the fragment before onCreate returns, so key and permission
                // calls can reach it.
                supportFragmentManager.beginTransaction().add(R.id.main_container, it).commitNow()
            }
        // The splash took its half-screen path: the half-screen ad shows over the home screen.
        if (savedInstanceState == null && intent.getBooleanExtra("isShowHalfSplash", false)) {
            ScreenADUtils.showHalfInteraction(this)
        }
    }

    /** The light waits for the switch. */
    override fun shouldOpenLed() = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back goes to the fragment first; when it returns false, the activity handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && mainFragment.onMainKeyDown()) return true
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Requests made through the activity report here, so the fragment only gets them when they
        // are passed on.
        mainFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
