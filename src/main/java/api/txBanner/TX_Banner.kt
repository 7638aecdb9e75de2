/*
 * Shows one banner ad inside a container supplied by the caller, and passes each of the ad's
 * lifecycle events to a callback. loadBanner empties the container and destroys the banner kept
 * from an earlier call. It then builds a new view, sizes it with getUnifiedBannerLayoutParams,
 * adds it to the container and starts the load. The banner field is state that the methods share:
 * bannerDestroy releases whichever view the latest load created.
 */
package api.txBanner

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

class TX_Banner:BannerAPI_TX() {
    /**
     * Holds the view from the latest loadBanner call so that the next load or bannerDestroy can
     * release it; it is null until the first load.
     */
    private var banner: UnifiedBannerView? = null;


    override fun loadBanner(
        context: Activity?,
        bannerContainer: ViewGroup,
        txID: String?,
        refreshTime:Int,
        callBack: LoadBannerCallBack?
    ): View {

        // Emptying the container first means repeated loads leave only the newest banner view in
        // it.
        bannerContainer.removeAllViews()
        if (banner!=null){
            banner!!.destroy()
        }
        banner = UnifiedBannerView(context, txID, object : UnifiedBannerADListener {
            override fun onADExposure() {
                callBack?.onBannerExposure()
            }

            override fun onADClosed() {
                callBack?.onBannerClosed()
            }

            override fun onADLeftApplication() {
                callBack?.onBannerLeftApplication()
            }

            override fun onNoAD(p0: AdError?) {
                // errorCode is an Int, so when the error is null the callback receives the string
                // "null" as its code.
                callBack?.onNoBanner(p0?.errorCode.toString(),p0?.errorMsg)
            }

            override fun onADReceive() {
                callBack?.onBannerReceiv()
            }

            override fun onADClicked() {
                callBack?.onBannerClicked()
            }

        })

        banner!!.setRefresh(refreshTime)
        bannerContainer.addView(banner, getUnifiedBannerLayoutParams(context!!))
        banner!!.loadAD()
        return banner!!
    }

    // Full screen width with a 6.4:1 aspect ratio
    private fun getUnifiedBannerLayoutParams(context: Context): FrameLayout.LayoutParams {
        val screenSize = Point()
        (context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(
            screenSize
        )
        // For example, a screen 1080 pixels wide gives a width of 1080 and a height of round(1080
        // / 6.4) = round(168.75) = 169.
        return FrameLayout.LayoutParams(
            screenSize.x, Math.round(screenSize.x / 6.4f)
        )
    }

    override fun bannerDestroy() {
        banner?.destroy()
    }


}
