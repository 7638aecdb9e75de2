/*
 * Stand-in for Umeng's update SDK (com.umeng.update, not served; its update service is gone): a
 * check answers on the main looper, to the listener set by then, status 1 ("latest version").
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static UmengUpdateListener sListener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void forceUpdate(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.onUpdateReturned(1, new UpdateResponse());
                }
            }
        });
    }
}
