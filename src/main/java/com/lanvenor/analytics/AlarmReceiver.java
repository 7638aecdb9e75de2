/*
 * Handles FLUSH_TRIGGER alarm broadcasts by routing on the requestCode extra to the matching
 * EventTracker job: a fixed-data flush, a policy update, an alive report, or a variable-data flush
 * for any other code except -1. Broadcasts with another action, or whose packageName extra is
 * missing or differs from this app's package, do nothing. A tracker is obtained from the
 * application context for every broadcast received.
 */
package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String LOGTAG = "DotAnalytics.Alarm";

    public static final String FLUSH_TRIGGER = "ACTION_FLUSH_TRIGGER";
    /**
     * Codes 0 to 2 reach flushVariableData unchanged, so P1 is flushed with 1.
     */
    public static final int REQUEST_CODE_VARIABLE_P0 = 0;
    public static final int REQUEST_CODE_VARIABLE_P1 = 1;
    public static final int REQUEST_CODE_VARIABLE_P2 = 2;
    public static final int REQUEST_CODE_FIXED = 3;
    public static final int REQUEST_CODE_POLICY = 4;
    public static final int REQUEST_CODE_ALIVE = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(context != null) {
            Context app = context.getApplicationContext();
            EventTracker eventTracker = EventTracker.createTracker(app);
            // -1 is the default when the extra is absent, and the final branch reports it as
            // invalid.
            int requestCode = intent.getIntExtra("requestCode", -1);
            String packageName = intent.getStringExtra("packageName");
            InternalLog.logDebug(app, LOGTAG, "Got an alarm signal, Action: " + intent.getAction() + " requestCode: " + requestCode + " packageName: " + packageName);
            // Only handle alarms addressed to this application's package
            if(intent.getAction().equals(AlarmReceiver.FLUSH_TRIGGER)
                    && packageName != null && packageName.equals(app.getPackageName())) {
                if (requestCode == REQUEST_CODE_FIXED) {
                    InternalLog.logDebug(app, LOGTAG, "Got an alarm signal given to REQUEST_CODE_FIXED");
                    eventTracker.flushFixedData(0);
                } else if (requestCode == REQUEST_CODE_POLICY) {
                    InternalLog.logDebug(app, LOGTAG, "Got an alarm signal given to REQUEST_CODE_POLICY");
                    eventTracker.updatePolicy(0);
                } else if (requestCode == REQUEST_CODE_ALIVE) {
                    InternalLog.logDebug(app, LOGTAG, "Got an alarm signal given to REQUEST_CODE_ALIVE");
                    eventTracker.aliveReport();
                } else if (requestCode != -1){
                    InternalLog.logDebug(app, LOGTAG, "Got an alarm signal given to REQUEST_CODE_VARIABLE_P" + requestCode);
                    eventTracker.flushVariableData(requestCode, 0);
                } else {
                    InternalLog.logError(app, LOGTAG, "Got an alarm signal given to invalid requestCode.");
                }
            }
        }
    }
}
