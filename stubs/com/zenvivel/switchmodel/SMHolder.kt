// Stand-in for the maker's switch model (com.zenvivel.switchmodel), whose switches come from the
// maker's ad service. Here they come from a local config, the SharedPreferences file "switch_model":
// under each key (ADVConstant's "splash", "interaction", "full_video") the order of its ad sources,
// e.g. "TT,TX". A key with no sources is closed, and every key is closed until a run or a test sets it.
package com.zenvivel.switchmodel

import android.content.Context
import com.zenvivel.switchmodel.splash.SMSplash

class SMHolder private constructor() {

    companion object {
        const val PREFS_NAME = "switch_model"
        private val instance = SMHolder()

        fun getInstance(): SMHolder = instance
    }

    private val splash = SMSplash(this)

    fun getSplash(): SMSplash = splash

    fun getADVModeOrder(context: Context, key: String): Array<SMADVTypeEnum> {
        val order = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "")!!
        return order.split(',').filter { it.isNotBlank() }.map { SMADVTypeEnum.valueOf(it.trim()) }.toTypedArray()
    }

    fun isOpen(context: Context, key: String): Boolean = getADVModeOrder(context, key).isNotEmpty()
}
