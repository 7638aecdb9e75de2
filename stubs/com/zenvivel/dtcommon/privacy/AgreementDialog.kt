// Stand-in for the maker's privacy-agreement dialog (com.zenvivel.dtcommon, not served): shows the
// given text with an accept and a decline button, and tells the listener which one was pressed.
package com.zenvivel.dtcommon.privacy

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AgreementDialog(context: Context, text: String) : AlertDialog(context) {

    interface OnBtnClickListener {
        fun onOkClick()
        fun onUnOKClick()
    }

    private var listener: OnBtnClickListener? = null

    init {
        setTitle("隐私政策")
        setMessage(text)
        setCancelable(false)
        setButton(DialogInterface.BUTTON_POSITIVE, "同意") { _, _ -> listener?.onOkClick() }
        setButton(DialogInterface.BUTTON_NEGATIVE, "不同意") { _, _ -> listener?.onUnOKClick() }
    }

    fun setOkClick(listener: OnBtnClickListener) {
        this.listener = listener
    }
}
