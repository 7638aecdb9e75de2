package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered while the policy's WatchPackage is on: each package added or removed on the device is
 * tracked as an event labelled with its package name.
 */
public class PackageMonitor extends BroadcastReceiver {

    public static final IntentFilter sPackageFilt = new IntentFilter();

    static {
        sPackageFilt.addAction(Intent.ACTION_PACKAGE_ADDED);
        sPackageFilt.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry "package:" URIs. Without this scheme the filter matches none of
        // them.
        sPackageFilt.addDataScheme("package");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) {
            // Every action other than ADDED is tracked as a removal.
            String event = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? InnerEvent.INNER_EVENT_PACKAGE_ADDED : InnerEvent.INNER_EVENT_PACKAGE_REMOVED;
            // The scheme-specific part of "package:com.example" is "com.example". An update sends
            // both a removal and an addition.
            EventTracker.createTracker(context).trackEvent(event, intent.getData().getSchemeSpecificPart(), 2);
        }
    }
}
