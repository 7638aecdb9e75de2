// Stand-in for the maker's switch model (com.zenvivel.switchmodel, not served): what the splash ad
// tells its host.
package com.zenvivel.switchmodel.splash

interface SMSplashCallBack {
    fun onShow()
    fun onSuccess()
    fun onClick()
    fun onFailed()
    fun onVipClick()
}
