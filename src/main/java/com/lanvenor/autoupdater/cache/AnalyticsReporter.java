package com.lanvenor.autoupdater.cache;

import android.content.Context;

import com.zenvivel.umlibrary.UMPostUtils;

import java.util.Map;

/** The updater's events; its own sink (AutoUpdater.AnalyticsCallback) is out of the build, so Umeng takes them. */
public class AnalyticsReporter {

    public static void report(Context context, String event, Map<String, String> params) {
        // Null params send the bare event. Otherwise the params travel with the event.
        if (params == null) {
            UMPostUtils.INSTANCE.onEvent(context, event);
        } else {
            UMPostUtils.INSTANCE.onEventMap(context, event, params);
        }
    }
}
