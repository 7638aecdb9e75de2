/*
 * Shows msg in the loading layout on a transparent window, and touches outside the dialog do not
 * cancel it. msg is read only in onCreate, so changing it after the dialog is first shown does not
 * update the text.
 */
package com.valvovo.flashlight.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import com.cybeno.flashlight.R

open class LoadingDialog(context: Context, var msg: String) : Dialog(context) {

    interface DialogCallBack {
        fun onOk()
    }

    var callback: DialogCallBack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_loading)
        setCanceledOnTouchOutside(false)
        findViewById<TextView>(R.id.msgText).text = msg
    }
}
