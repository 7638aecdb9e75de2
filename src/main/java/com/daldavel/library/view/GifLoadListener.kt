/*
 * Handles the two outcomes of a Glide image request for a splash screen. On failure it logs an
 * error and moves on with the next delay. On success it shows the text and layout, counts the show
 * and reports it to analytics. It then sets the splash delay from the GIF's summed frame delays.
 * Both paths return false.
 */
package com.daldavel.library.view

import android.util.Log
import com.zenvivel.umlibrary.UmAnalytics
import com.daldavel.library.util.ImageLoadUtil
import com.daldavel.library.util.SplashPrefs

class GifLoadListener internal constructor(
    internal val owner: SplashView,
    internal val position: Int,
    internal val imageUrl: String
) : com.bumptech.glide.request.VXMUYsnxT {

    override fun ovAZPF4sZT(): Boolean {
        Log.e(ImageLoadUtil.getTag(), owner.context.resources.getString(com.daldavel.library.R.string.loadimgerror).toString())
        // The delay is set before showNextStep runs, so the next step sees the updated value.
        SplashView.setDelay(owner, SplashView.getNextDelay(owner))
        SplashView.showNextStep(owner)
        return false
    }

    /**
     * Only a To1cIEZwxL or null is accepted; any other resource type throws ClassCastException
     * here.
     */
    override fun ovAZPF4sZT(o: Any?): Boolean = onGifReady(o as com.bumptech.glide.load.resource.drawable.To1cIEZwxL<*>?)

    private fun onGifReady(resource: com.bumptech.glide.load.resource.drawable.To1cIEZwxL<*>?): Boolean {
        SplashView.getImageView(owner)?.visibility = android.view.View.GONE
        SplashView.getTextView(owner)?.visibility = android.view.View.VISIBLE
        SplashView.getLayout(owner)?.visibility = android.view.View.VISIBLE

        SplashPrefs.setShowCount(owner.context, SplashPrefs.getShowCount(owner.context) + 1)

        HashMap<String, String>().apply {
            this[position.toString()] = imageUrl
            UmAnalytics.onEvent(owner.context, "flash_show", this)
        }

        try {
            val gif = resource as com.bumptech.glide.load.resource.gif.To1cIEZwxL
            val decoder = gif.US0flqzKt()
            val frameCount = gif.Gv1rsIDy7E()
            // Sum the frame delays (milliseconds) and store the total in seconds
            var total = 0
            for (index in 0 until frameCount) {
                total += decoder.ovAZPF4sZT(index)
            }
            // Integer division truncates: 20 frames of 99 ms give 1980 ms, stored as 1. Totals
            // under 1000 ms give 0.
            SplashView.setDelay(owner, total / 1000)
        } catch (e: Exception) {
            // Any exception from the cast or the frame reads falls back to the default delay.
            SplashView.setDelay(owner, SplashView.getDefaultDelay(owner))
        }
        return false
    }
}
