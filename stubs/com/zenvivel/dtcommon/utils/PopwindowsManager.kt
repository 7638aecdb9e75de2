// Stand-in for the maker's pop-up manager (com.zenvivel.dtcommon, not served): shows and dismisses
// the permission pop-up (com.zenvivel.view.PermissionAlertPopWin) at the bottom of an activity.
package com.zenvivel.dtcommon.utils

import android.app.Activity
import android.view.Gravity
import com.zenvivel.view.PermissionAlertPopWin

object PopwindowsManager {

    private var permissionPopWin: PermissionAlertPopWin? = null

    @JvmStatic
    fun getInstance(): PopwindowsManager = this

    fun showPermissionPopWin(activity: Activity, msg: String, callback: PermissionAlertPopWin.onClickCallback) {
        dismissPermissionPopWin()
        permissionPopWin = PermissionAlertPopWin(activity, msg, itemsOnClick = callback).apply {
            showAtLocation(activity.window.decorView, Gravity.BOTTOM, 0, 0)
        }
    }

    fun dismissPermissionPopWin() {
        permissionPopWin?.dismiss()
        permissionPopWin = null
    }
}
