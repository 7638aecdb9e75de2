/*
 * Saves one URL string under the key "url" in private "h5_config" preferences and reads it back,
 * or an empty string if none was saved.
 */
package com.dt.h5toolbox.global

import android.content.Context

object SharedPre {
    private const val PREFS_FILE = "h5_config"
    /*创建快捷方式的地址*/
    fun setCreateIconUrl(cxt: Context, url: String){
        val prefs = cxt.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("url", url)
        // commit writes synchronously, so the value is stored before the setter returns.
        editor.commit()
    }
    /*创建快捷方式的地址*/
    fun getCreateIconUrl(cxt: Context): String{
        val prefs = cxt.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        return prefs.getString("url", "")!!
    }

}
