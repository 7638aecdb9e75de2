/*
 * Requests a batch of unified native ad data and hands either the loaded list or the error to a
 * callback. Each loadNative call builds a new loader that replaces the stored one, and loadData
 * then requests loadCount ads.
 */
package api.txNative

import android.content.Context
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.comm.util.AdError

class TX_Native:NativeAPI_TX() {
    private var native: NativeUnifiedAD? = null

    override fun loadNative(
        context: Context,
        loadCount: Int,
        txID: String?,
        callBack: LoadNativeCallBack?
    ) {

        native = NativeUnifiedAD(context.applicationContext, txID, object : NativeADUnifiedListener {
            override fun onADLoaded(p0: MutableList<NativeUnifiedADData>?) {
                callBack?.onNativeLoaded(p0)
            }

            override fun onNoAD(p0: AdError?) {
                // When the error is null, the code reaches onNoNative as the string "null".
                callBack?.onNoNative(p0?.errorCode.toString(), p0?.errorMsg)
            }
        })

        native?.loadData(loadCount)
    }



}
