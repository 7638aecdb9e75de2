/*
 * Stores the splash display state (rotation index, last show time, first-run flag and show count)
 * in one private SharedPreferences file named by prefName. Each setter opens an editor, writes one
 * key and ends with save(). Each getter reads its key with a default, so a fresh install reads
 * index 0, time "", count 0 and first-time true.
 */
package com.daldavel.library.util

import android.content.Context

object SplashPrefs {

    private const val KEY_INDEX = "splashlunbo_index"
    private const val KEY_SHOWTIME = "splash_showtime"
    private const val  KEY_FIRSTTIME = "splash_firsttime"
    private const val KEY_SHOWCOUNT = "splash_showcount"
    private var prefName = "zenvivel_config"

    /**
     * Pairs with getIndex; the value is stored as given, with no range check here.
     */
    fun setIndex(cxt: Context, index: Int) {
        cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_INDEX, index)
            .save()
    }

    fun getIndex(cxt: Context): Int {
        return cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .getInt(KEY_INDEX, 0)
    }

    /**
     * The time is stored as plain text and is not parsed here.
     */
    fun setShowTime(cxt: Context, time: String) {
        cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SHOWTIME, time)
            .save()
    }

    fun getShowTime(cxt: Context): String {
        return cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .getString(KEY_SHOWTIME, "")
    }

    /**
     * Writes false instead of removing the key, so isFirstTime turns false only after this call
     * and stays so until the preferences are cleared.
     */
    fun setFirstTimeDone(cxt: Context) {
        cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FIRSTTIME, false)
            .save()
    }

    fun isFirstTime(cxt: Context): Boolean {
        return cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .getBoolean(KEY_FIRSTTIME, true)
    }

    /**
     * Pairs with getShowCount; the caller does any counting, and this only overwrites the value.
     */
    fun setShowCount(cxt: Context, count: Int) {
        cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SHOWCOUNT, count)
            .save()
    }

    fun getShowCount(cxt: Context): Int {
        return cxt
            .getSharedPreferences(prefName, Context.MODE_PRIVATE)
            .getInt(KEY_SHOWCOUNT, 0)
    }
}
