// Stand-in for the maker's About library entry (com.idoabout, not served): opens AboutActivity.
package com.idoabout.body

import android.app.Activity
import android.content.Intent

class About private constructor(private val activity: Activity) {

    fun jumpAboutActivity() {
        activity.startActivity(Intent(activity, AboutActivity::class.java))
    }

    companion object {
        @JvmStatic
        fun getInstance(activity: Activity) = About(activity)
    }
}
