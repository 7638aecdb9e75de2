package com.valvovo.flashlight.util;

import android.content.Context;

import com.dt.idobox.mgr.ChannelMgr;
import com.umeng.commonsdk.UMConfigure;

public class Utils {

    /**
     * Starts the third-party SDKs that wait for the user's consent to the privacy agreement: Umeng
     * analytics, pre-initialised by MyApplication.
     */
    public static void initThirdSdk(Context context) {
        // Key and channel are read from ChannelMgr on each call, so each channel build reports
        // under its own values.
        UMConfigure.init(context, ChannelMgr.getUmengKey(context), ChannelMgr.getUmengChannel(context),
                UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
