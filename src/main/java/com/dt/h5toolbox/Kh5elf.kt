/*
 * Entry point for showing the H5 box: it creates and keeps one KWebView, records screen size into
 * Constants, loads the view, reports page start and end to analytics, and starts KWebvActivity.
 * getBoxView must run before setSettingOnClickLinster or load, because both dereference the stored
 * view with !! and throw if it is unset.
 */
package com.dt.h5toolbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager

import com.zenvivel.umlibrary.UMPostUtils
import com.dt.h5toolbox.global.Constants
import com.dt.h5toolbox.utils.Utils

object Kh5elf{

    /**
     * Values passed as the "jumpType" extra by jump2H5Box.
     */
    val JUMP_INNER_APP = 0
    val JUMP_FROM_NOTIFCATION = 1

    private var mBoxView: KWebView? = null

    /**
     * Runs once, on first access to this object.
     */
    init {
        Utils.getIpAddress()
    }

    fun initScreenSize(activity: Activity){
        try {
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            Constants.SCREEN_WIDTH = wm.defaultDisplay.width
            Constants.SCREEN_HEIGHT = wm.defaultDisplay.height
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Each call builds a new KWebView and replaces the stored one, so later calls act on the
     * newest view.
     */
    fun getBoxView(activity: Activity): KWebView {
        mBoxView = KWebView(activity)
        return mBoxView!!
    }

    fun setSettingOnClickLinster(listener: View.OnClickListener){
        mBoxView!!.setSettingOnClickListener(listener)
    }

    fun load(activity: Activity){
        initScreenSize(activity)
        mBoxView!!.setFocusable(true)
        mBoxView!!.requestFocus()
        mBoxView!!.load()
    }

    /**
     * The view is destroyed but the reference is kept.
     */
    fun destory(){
        if(mBoxView != null){
            mBoxView!!.destory()
        }
    }

    fun onStartView(){
        UMPostUtils.onPageStart("NewH5BoxView")
    }

    fun onEndView(){
        UMPostUtils.onPageEnd("NewH5BoxView")
    }

    fun jump2H5Box(context: Context, jumpType: Int){
        val intent = Intent(context, KWebvActivity::class.java)
        intent.putExtra("jumpType",jumpType)
        // Required when context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
