/*
 * Builds the JSON request body that describes the app, the device and the network. getResult fills
 * three nested beans of BeanResult in turn, attaches each to the outer result, and turns the whole
 * into text with Gson. getDeviceId supplies the user id from the telephony service. Nothing is
 * kept between calls.
 */
package com.daldavel.library.bean

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.zenvivel.utils.DeviceUtil
import com.zenvivel.utils.NetworkUtil
import com.zenvivel.utils.PackageUtil
import com.google.gson.Gson
import com.daldavel.library.R
import com.daldavel.library.util.ConfigHelper

class JsonData {

    companion object {

        /**
         * Returns the JSON text, or null if any step throws. A failure is printed and logged under
         * ConfigHelper's tag with the resulterror string, so callers must handle null instead of
         * catching an exception.
         */
        fun getResult(ip: String?, context: Context): String? {
            var result: String? = null
            try {
                val gson = Gson()
                val beanResult = BeanResult()
                val mediaInfoBean = BeanResult.MediaInfoBean()
                val deviceInfoBean = BeanResult.DeviceInfoBean()
                val networkInfoBean = BeanResult.NetworkInfoBean()

                // The user id is the telephony device id, so it is the empty string wherever
                // getDeviceId gets nothing back.
                mediaInfoBean.userId = getDeviceId(context)
                mediaInfoBean.packageName = context.packageName
                mediaInfoBean.versionCode = PackageUtil.getVersionCode(context).toString() + ""
                mediaInfoBean.sdkCode = ConfigHelper.getSdkCode()
                mediaInfoBean.channelCode = PackageUtil.getChannelCode(context)

                beanResult.mediaInfo = mediaInfoBean

                deviceInfoBean.android_id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                deviceInfoBean.vendor = Build.MANUFACTURER
                deviceInfoBean.imei = DeviceUtil.getImei(context)
                deviceInfoBean.imsi = DeviceUtil.getImsi(context)
                deviceInfoBean.mac = DeviceUtil.getMac(context)
                deviceInfoBean.model = DeviceUtil.getModel()
                val rect = DeviceUtil.getScreenRect(context)
                // Height comes first, so a screen 1080 wide and 1920 tall gives "1920x1080".
                deviceInfoBean.screen_size = rect.height().toString() + "x" + rect.width().toString()
                deviceInfoBean.os_version = DeviceUtil.getOsVersion().toString() + ""
                // os is a fixed value and is not read from the device.
                deviceInfoBean.os = 1
                deviceInfoBean.device_type = DeviceUtil.getDeviceType(context)

                beanResult.deviceInfo = deviceInfoBean

                // A null ip becomes the empty string, so Gson still writes the ip field, since it
                // leaves out null fields by default.
                if (ip != null) {
                    networkInfoBean.ip = ip
                } else {
                    networkInfoBean.ip = ""
                }
                networkInfoBean.connetion_type = NetworkUtil.getConnectionType(context)

                beanResult.networkInfo = networkInfoBean

                result = gson.toJson(beanResult)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(ConfigHelper.getTag(), context.resources.getString(R.string.resulterror).toString())
            }

            return result
        }

        /**
         * Returns the device id, or "" when it is null or refused, so the result is never null.
         */
        @SuppressLint("MissingPermission")
        private fun getDeviceId(context: Context): String {
            var deviceId: String?
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Newer Android refuses the device ID to ordinary apps; it is then left empty.
            deviceId = try { tm.deviceId } catch (e: SecurityException) { null }
            if (deviceId == null) {
                deviceId = ""
            }
            return deviceId
        }
    }

}
