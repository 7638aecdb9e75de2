// Stand-in for the maker's Umeng wrapper (com.zenvivel.umlibrary), which is not served: the members
// the app calls, handed on to the served Umeng SDK (com.umeng.umsdk:common).
package com.zenvivel.umlibrary

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UMPostUtils {

    fun preInit(context: Context, appKey: String, channel: String) {
        UMConfigure.preInit(context, appKey, channel)
    }

    fun submitPolicyGrant(context: Context, granted: Boolean) {
        UMConfigure.submitPolicyGrantResult(context, granted)
    }

    fun onEvent(context: Context, eventId: String) {
        MobclickAgent.onEvent(context, eventId)
    }

    fun onEventMap(context: Context, eventId: String, map: Map<String, String>) {
        MobclickAgent.onEvent(context, eventId, map)
    }

    fun onActivityResume(context: Context) {
        MobclickAgent.onResume(context)
    }

    fun onActivityPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    fun onPageStart(pageName: String) {
        MobclickAgent.onPageStart(pageName)
    }

    fun onFragmentResume(context: Context, pageName: String) {
        MobclickAgent.onPageStart(pageName)
    }

    fun onFragmentPause(context: Context, pageName: String) {
        MobclickAgent.onPageEnd(pageName)
    }
}
