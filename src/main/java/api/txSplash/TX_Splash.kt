/*
 * Shows a splash ad in the given container and relays the SDK's load, present, dismiss, click and
 * no-ad events to an optional SplashListener. Exposure and tick events are dropped. When the ad
 * wants to start an app download, a confirmation dialog is shown, and both confirm and cancel
 * report onDismissed.
 */
package api.txSplash

import android.annotation.SuppressLint
import android.util.Log
import android.view.ViewGroup
import api.download.DownloadApkConfirmDialog
import api.download.DownloadConfirmHelper
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError

class TX_Splash :Splash_API_TX() {
    @SuppressLint("ResourceType")
    override fun SplashTx(view: ViewGroup, adposid: String, listener: SplashListener?) {
        // Each relayed callback is a no-op when listener is null. onNoAD still logs the error
        // either way.
        val ad = SplashAD(view.context, adposid, object :SplashADListener{
            override fun onADLoaded(p0: Long)
            {
                listener?.onLoaded()
            }
            override fun onADDismissed() {
                listener?.onDismissed()
            }
            override fun onADPresent() {
                listener?.onPresent()
            }
            override fun onNoAD(p0: AdError?) {
                Log.e("TX","NOAD:"+p0?.errorMsg)
                // With a null AdError, errorCode.toString() runs on a null Int? and passes the
                // string "null", with a null message.
                listener?.onFailed(p0?.errorCode.toString(),p0?.errorMsg)
            }

            override fun onADClicked() {
               listener?.onClick()
            }
            override fun onADExposure() {

            }
            override fun onADTick(p0: Long) {

            }

        },5000)
        // Before a download, the SDK supplies the activity, status flags, info URL and callback,
        // and the dialog is built from them. Reporting onDismissed on either choice lets the
        // caller continue whichever way the user answers.
        ad.setDownloadConfirmListener { activity, currentStatus, apkInfoUrl, callback ->
            DownloadApkConfirmDialog(activity,DownloadConfirmHelper.getApkJsonInfoUrl(apkInfoUrl),callback,object :DownloadApkConfirmDialog.TXDownloadConfirmCallBack{
                override fun onConfirm() {
                    listener?.onDismissed()
                }
                override fun onCancel() {
                    listener?.onDismissed()
                }
            }).also {
                if ((currentStatus and 0x100) != 0) {
                    it.setInstallTip()
                }
                it.show()
            }
        }
        // Loading and display begin here, after the download-confirm hook has been attached.
        ad.fetchAndShowIn(view)
    }
}
