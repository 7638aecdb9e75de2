/*
 * Serializable value object holding a notification flag that defaults to true.
 */
package com.dt.idobox.bean

import java.io.Serializable

class SwitchVO : Serializable {

    var isHaveNotifcation = true

    companion object {
        private val serialVersionUID = 1L
    }

}
