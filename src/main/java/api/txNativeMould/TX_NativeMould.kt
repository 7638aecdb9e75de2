/*
 * Loads one template-style native ad, renders it and reports its lifecycle to a callback.
 * loadNativeMould builds a loader sized to full width with wrapped height, sets the video options
 * and asks for a single ad. When the ad arrives, the listener destroys the view from any earlier
 * load and keeps the first view of the list. If that view is a video ad, the listener attaches
 * mediaListener and preloads the video; it then renders the view and hands it to the callback.
 * Events for render results, exposure, clicks, closing and errors are forwarded as they come, and
 * nativeMouldViewDestroy releases the kept view.
 */
package api.txNativeMould

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.ads.nativ.NativeExpressMediaListener
import com.qq.e.comm.pi.AdData
import com.qq.e.comm.util.AdError

class TX_NativeMould :NativeMouldAPI_TX() {
    /**
     * Replaced by a new loader on each loadNativeMould call.
     */
    private var nativeExpress: NativeExpressAD? = null
    /**
     * The view kept by the latest onADLoaded; it is destroyed when the next ad arrives, or when
     * nativeMouldViewDestroy is called.
     */
    private var nativeExpressView: NativeExpressADView? = null
    private val TAG:String = "NativeMouldAPI_TX"

    /**
     * This listener only writes logs under TAG. onADLoaded attaches it only to video ads, so other
     * ads never produce these logs. The init, start, pause and complete handlers also log the
     * VideoPlayer property read from the view's bound data.
     */
    private val mediaListener = object :NativeExpressMediaListener{
        override fun onVideoInit(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoInit: " + nativeExpressADView.boundData.getProperty(AdData.VideoPlayer::class.java))
        }

        override fun onVideoLoading(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoLoading");
        }

        override fun onVideoReady(nativeExpressADView: NativeExpressADView, l: Long) {
            Log.i(TAG, "onVideoReady");
        }

        override fun onVideoCached(p0: NativeExpressADView?) {
            Log.i(TAG, "onVideoCached");
        }

        override fun onVideoStart(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoStart: " + nativeExpressADView.boundData.getProperty(AdData.VideoPlayer::class.java))

        }

        override fun onVideoPause(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoPause: " + nativeExpressADView.boundData.getProperty(AdData.VideoPlayer::class.java))
        }

        override fun onVideoComplete(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoComplete: " + nativeExpressADView.boundData.getProperty(AdData.VideoPlayer::class.java))
        }

        override fun onVideoError(nativeExpressADView: NativeExpressADView, adError: AdError) {
            Log.i(TAG, "onVideoError");
        }

        override fun onVideoPageOpen(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoPageOpen");
        }

        override fun onVideoPageClose(nativeExpressADView: NativeExpressADView) {
            Log.i(TAG, "onVideoPageClose");
        }

    }

    override fun loadNativeMould(
        context: Context?,
        loadCount: Int,
        txID: String?,
        callBack: LoadNativeMouldCallBack?
    ) {

        nativeExpress = NativeExpressAD(
            context,
            ADSize(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ),
            txID,
            object : NativeExpressAD.NativeExpressADListener{
                override fun onADLoaded(p0: MutableList<NativeExpressADView>?) {

                    // Destroying the previous view before it is overwritten leaves at most one
                    // held ad view alive.
                    if (nativeExpressView != null) {
                        nativeExpressView?.destroy()
                    }
                    // Only the first view is kept, which matches the single ad requested by
                    // loadAD(1).
                    nativeExpressView = p0?.get(0)
                    // Pattern type 2 is a video ad
                    val isVideoAd =
                        nativeExpressView?.boundData != null && nativeExpressView?.boundData!!.adPatternType == 2
                    if (isVideoAd) {
                        // The media listener and the preload are set up before render, so video
                        // events from this view reach mediaListener.
                        nativeExpressView?.setMediaListener(mediaListener)

                        nativeExpressView?.preloadVideo()
                    }

                    // The result of render is reported later through onRenderSuccess or
                    // onRenderFail. onLoaded is called right after render with the same view.
                    nativeExpressView?.render()
                    callBack?.onLoaded(nativeExpressView)
                }

                override fun onRenderFail(p0: NativeExpressADView?) {
                    callBack?.onRenderFail()
                }

                override fun onADExposure(p0: NativeExpressADView?) {
                    callBack?.onExposure()
                }

                override fun onADClosed(p0: NativeExpressADView?) {
                    callBack?.onClosed()
                }

                override fun onADLeftApplication(p0: NativeExpressADView?) {
                    callBack?.onLeftApplication()
                }

                override fun onNoAD(p0: AdError?) {
                    // Here the error code reaches the callback as the SDK's own value, not as a
                    // string as in the other wrappers.
                    callBack?.onNo(p0!!.getErrorCode(),p0.getErrorMsg())
                }

                override fun onADClicked(p0: NativeExpressADView?) {
                    callBack?.onClicked()
                }

                override fun onRenderSuccess(p0: NativeExpressADView?) {
                    callBack?.onRenderSuccess()
                }
            })

        // The video options and the maximum duration are set after the loader is built but before
        // loadAD, so they apply to this request. Auto-play is muted.
        nativeExpress?.setVideoOption(
            VideoOption.Builder()
                .setAutoPlayPolicy(
                    0
                )
                .setAutoPlayMuted(true)
                .build()
        )
        nativeExpress?.setMaxVideoDuration(30)
        nativeExpress?.loadAD(1)

    }


    override fun nativeMouldViewDestroy() {
        // Releases the view kept by the latest onADLoaded, and does nothing if no ad has arrived
        // yet.
        if (nativeExpressView != null) {
            if (nativeExpressView != null) {
                nativeExpressView!!.destroy()
            }
        }
    }
}
