/*
 * Builds a full-width, non-focusable popup with a message and an agree button, and the button's
 * click calls itemsOnClick.onClickAgree(). Showing and dismissing are left to the caller, and the
 * click itself does not dismiss the popup.
 */
package com.zenvivel.view

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.zenvivel.procommon.R

class PermissionAlertPopWin(
    mContext: Context?,
    val msg: String,
    btnName: String = "同意",
    var itemsOnClick: onClickCallback?
) :PopupWindow(){

    interface onClickCallback{
        fun onClickAgree()
    }

    private var view : View ?= null
    private var agreeBtn :TextView? = null
    private var msgTxt  :TextView? = null

    init {
        view = LayoutInflater.from(mContext).inflate(R.layout.popwin_permission_alert, null)
        agreeBtn = view?.findViewById(R.id.btn_agree)
        msgTxt = view?.findViewById(R.id.txt_msg)
        // An empty msg or btnName keeps the layout's own text; btnName defaults to "同意".
        if (!TextUtils.isEmpty(msg)) {
            msgTxt?.text = msg
        }
        if (!TextUtils.isEmpty(btnName)) {
            agreeBtn?.text = btnName
        }
        // itemsOnClick is read at click time, so reassigning it after construction changes which
        // callback runs.
        agreeBtn?.setOnClickListener { itemsOnClick?.onClickAgree() }
        this.contentView = view
        this.height = LinearLayout.LayoutParams.WRAP_CONTENT
        this.width = LinearLayout.LayoutParams.MATCH_PARENT
        // The popup does not take focus, so it does not receive key events such as back.
        this.isFocusable = false
        this.animationStyle = R.style.popwin_anim
    }


}
