/*
 * Receives the splash configuration request's result as a string and passes it on to the
 * ResponseListener. onSuccess parses the body into a BeanResponse for onResponse. A parse failure
 * and a transport failure both end in listener.onError.
 */
package com.daldavel.library.util

import android.content.Context
import com.google.gson.Gson
import com.zenvivel.umlibrary.StatisticsAgent
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.daldavel.library.bean.BeanResponse
import java.util.HashMap

/**
 * Parses the splash configuration response and hands it to the listener.
 */
internal class ResponseCallback(private val context: Context, private val listener: SplashCallbacks.ResponseListener) : StringCallback() {

    override fun onSuccess(response: Response<String>?) {
        try {
            val gson = Gson()
            val responseContent = response?.body()
            // Only for this one package is the raw body also reported as a flash_json event. A
            // null body makes the !! throw, and that lands in the catch below.
            if (context.packageName == ("com.ralrotro.qrcode")) {
                val map = HashMap<String, String>()
                map["flash_json"] = responseContent!!
                StatisticsAgent.onEvent(context, "flash_json", map)
            }
            listener.onResponse(gson.fromJson(responseContent, BeanResponse::class.java))
        } catch (e: Exception) {
            // The message is the response's exception as text; when there is none, the text is
            // "null".
            listener.onError(response?.exception.toString())
            e.printStackTrace()
        }

    }

    override fun onError(response: Response<String>?) {
        // Runs the default error handling first, then notifies the listener.
        super.onError(response)
        listener.onError(response?.exception.toString())
    }
}
