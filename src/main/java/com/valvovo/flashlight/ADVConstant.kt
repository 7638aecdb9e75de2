/*
 * Gives the splash, interaction and full-video ad placements fixed string keys, and asks the
 * SMHolder singleton, with a Context, whether each placement is open and, for splash only, its
 * order of ad types.
 */
package com.valvovo.flashlight

import android.content.Context
import com.zenvivel.switchmodel.SMADVTypeEnum
import com.zenvivel.switchmodel.SMHolder

object ADVConstant {

    const val SPLASH_ADV_TYPE = "splash"

    const val MAIN_INTERACTION_MORE_ADV_TYPE = "interaction"

    const val FULLVIDEO_MORE_ADV_TYPE = "full_video"

    fun getSpOpen(context: Context): Boolean {
        return SMHolder.getInstance().isOpen(context, SPLASH_ADV_TYPE)
    }

    fun getSpOrder(context: Context): Array<SMADVTypeEnum> {
        return SMHolder.getInstance().getADVModeOrder(context, SPLASH_ADV_TYPE)
    }

    fun getMainInteractionOpen(context: Context): Boolean {
        return SMHolder.getInstance().isOpen(context, MAIN_INTERACTION_MORE_ADV_TYPE)
    }

    /**
     * Queried by ProcessLifecycleObserver.check only after its time, screen and isFullVideoIng
     * tests pass.
     */
    fun getFullVideoOpen(context: Context): Boolean {
        return SMHolder.getInstance().isOpen(context, FULLVIDEO_MORE_ADV_TYPE)
    }

}
