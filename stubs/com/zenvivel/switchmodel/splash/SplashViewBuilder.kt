// Stand-in for the maker's switch model (com.zenvivel.switchmodel, not served): what a splash ad is
// built from. The ad-source slot ids and the VIP button only matter to the maker's real ad service.
package com.zenvivel.switchmodel.splash

import android.app.Activity
import android.view.ViewGroup

class SplashViewBuilder(internal val activity: Activity) {
    internal var group: ViewGroup? = null
    internal var seconds = 0
    internal var callback: SMSplashCallBack? = null

    fun setViewGroup(viewGroup: ViewGroup) = apply { group = viewGroup }
    fun setTxNativePosID(id: String) = this
    fun setTtNativePosID(id: String) = this
    fun setCountDownDuration(seconds: Int) = apply { this.seconds = seconds }
    fun setCallBack(callBack: SMSplashCallBack) = apply { callback = callBack }
    fun setIsShowVip(show: Boolean) = this
}
