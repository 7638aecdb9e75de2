/*
 * Public entry point of the analytics library. One instance per application context wires together
 * an EventTracker, an ActivityManager and a SessionManager, and its methods check their arguments
 * and forward to these. Event and error calls go to the tracker with priority 2 unless the caller
 * passes another; page calls are queued through the activity manager; session calls go to the
 * session manager. That manager's completion callback reports a SESSION_EVENT through the same
 * tracker. trackUV adds a once-per-UTC-day gate for each event name, kept in stored preferences.
 */
package com.lanvenor.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DotAnalytics {

    private static final Map<Context, DotAnalytics> sInstances = new HashMap<Context, DotAnalytics>();

    private final static String LOGTAG = "DotAnalytics.Api";

    private final EventTracker mEventTracker;
    private final ActivityManager mActivityManager;
    private final SessionManager mSessionManager;
    private final Context mContext;

    /**
     * Returns null on a null context instead of throwing. Otherwise instances are keyed by
     * application context, so any Activity of one app gets the same instance.
     */
    public static synchronized DotAnalytics getInstance(Context context) {
        if (context == null) {
            Log.e(LOGTAG, "DotAnalytics.getInstance got a null context object!");
            return null;
        }

        synchronized (sInstances) {
            Context appContext = context.getApplicationContext();
            DotAnalytics instance = sInstances.get(appContext);

            if (null == instance) {
                instance = new DotAnalytics(appContext);
                sInstances.put(appContext, instance);
            }
            return instance;
        }

    }

    /**
     * ContextHolder is filled first, and the tracker is created before the activity manager and
     * the session callback, which both use it. Because ActivityManager is also shared per
     * application context, an already existing manager keeps whatever tracker it was first given.
     */
    DotAnalytics(Context context) {
        mContext = context;
        ContextHolder.getInstance().setApplicationContext(context);
        mEventTracker = EventTracker.createTracker(context);
        mActivityManager = ActivityManager.getInstance(context, mEventTracker);
        // Runs when the session manager reports a finished session. It copies the session id,
        // start and end times and expiry period into a SESSION_EVENT at priority 2; a JSON failure
        // is logged and that event dropped.
        mSessionManager = SessionManager.getInstance(context, new SessionManager.SessionCompleteCallback() {
            @Override
            public void onSessionComplete(SessionManager.Session session) {
                try {
                    JSONObject eventProperties = new JSONObject();

                    eventProperties.put("packageName", context.getPackageName());
                    eventProperties.put("sessionId", session.getSid());
                    eventProperties.put("startTime", session.getStartTime());
                    eventProperties.put("endTime", session.getEndTime());
                    eventProperties.put("expiredPeriod", session.getSessionExpiredPeriod());

                    if (mEventTracker != null) {
                        mEventTracker.trackEvent(InnerEvent.INNER_EVENT_SESSION, eventProperties, 2);
                    }
                } catch (JSONException e) {
                    InternalLog.logError(context, LOGTAG, "Exception tracking ssesion", e);
                }
            }
        });
    }

    // customer
    public void userLogin() {
    }

    public void userLogout() {
    }

    public String getAppId() {
        return mEventTracker.getAppId();
    }

    public String getDeviceId() {
        return mEventTracker.getDeviceId();
    }

    public JSONObject getDeftIdList() {
        return mEventTracker.getDeftIdList();
    }

    // Event
    public void trackUV(String eventName) {
        // Example: if "open" was last stored on day 100 and today is 101, day 101 is stored first
        // and the event is then tracked. Later calls on day 101 return without tracking. A name
        // with no stored day reads as 0.
        int curDay = DateUtils.curUTCDay();
        int uvDay = getUVDay(eventName);
        if (uvDay != curDay) {
            putUVDay(eventName);
            trackEvent(eventName);
        }
    }

    /**
     * Every UV day lives in one JSON object under the UVDay preference key, with one entry per
     * event name.
     */
    private int getUVDay(String eventName) {
        JSONObject uvDays = StoredPreferencesUtils.getAppInfo(mContext, "UVDay");
        return JSONUtils.getIntFromJson(uvDays, eventName, 0);
    }

    /**
     * Reads, updates and writes back the whole UVDay object, so other names keep their stored
     * days.
     */
    private void putUVDay(String eventName) {
        JSONObject uvDays = StoredPreferencesUtils.getAppInfo(mContext, "UVDay");
        uvDays = JSONUtils.putValToJson(uvDays, eventName, DateUtils.curUTCDay());
        StoredPreferencesUtils.putAppInfo(mContext, "UVDay", uvDays);
    }

    public void timeEvent(String eventName) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.timeEvent(eventName);
    }

    public void trackEvent(String eventName) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        // Forwards to the priority overload with the default priority 2, which repeats the null
        // check.
        trackEvent(eventName, 2);
    }

    public void trackEvent(String eventName, String property) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, property, 2);
    }

    public void trackEvent(String eventName, JSONObject properties) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, properties, 2);
    }

    public void trackEvent(String eventName, Map<String, Object> properties) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, properties, 2);
    }

    /**
     * The priority overloads pass prior through without any range check; the other trackEvent
     * overloads fix it at 2.
     */
    public void trackEvent(String eventName, int prior) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, prior);
    }

    public void trackEvent(String eventName, String property, int prior) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, property, prior);
    }

    public void trackEvent(String eventName, JSONObject properties, int prior) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, properties, prior);
    }

    public void trackEvent(String eventName, Map<String, Object> properties, int prior) {
        if (eventName == null) {
            throw new IllegalArgumentException("eventName must not be null.");
        }

        mEventTracker.trackEvent(eventName, properties, prior);
    }

    public void trackError(String errorName) {
        if (errorName == null) {
            throw new IllegalArgumentException("errorName must not be null.");
        }

        // The error overloads fill an absent summary or exception with null and use priority 2;
        // only the four-argument form takes a priority.
        mEventTracker.trackError(errorName, null, null, 2);
    }

    public void trackError(String errorName, String errorSummary) {
        if (errorName == null) {
            throw new IllegalArgumentException("errorName must not be null.");
        }

        mEventTracker.trackError(errorName, errorSummary, null, 2);
    }

    public void trackError(String errorName, Exception ex) {
        if (errorName == null) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        mEventTracker.trackError(errorName, null, ex, 2);
    }

    public void trackError(String errorName, String errorSummary, Exception ex) {
        if (errorName == null) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        mEventTracker.trackError(errorName, errorSummary, ex, 2);
    }


    public void trackError(String errorName, String errorSummary, Exception ex, int prior) {
        if (errorName == null) {
            throw new IllegalArgumentException("errorName must not be null.");
        }
        mEventTracker.trackError(errorName, errorSummary, ex, prior);
    }

    // PAGE
    public void activityResume(Activity activity) {
        // Null activities are rejected here because ActivityManager dereferences them later on its
        // handler thread, where a failure would not reach this caller.
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityManager.onResume(activity);
    }

    public void activityPause(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityManager.onPause(activity);
    }

    public void activityResume(Activity activity, String pagename) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityManager.onResume(activity, pagename);
    }

    public void activityPause(Activity activity, String pagename) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null.");
        }
        mActivityManager.onPause(activity, pagename);
    }

    // SESSION
    public void sessionStart() {
        // Completed sessions come back through the callback installed in the constructor, as a
        // SESSION_EVENT.
        mSessionManager.startSession();
    }

    public void sessionEnd() {
        mSessionManager.endSession();
    }

    // JS
    public void registerJSInterface(WebView webview) {
        if (webview == null) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        // Each call builds a new JsInterface bound to this instance, passing null as the
        // WebChromeClient.
        new JsInterface().register(this, webview, null);
    }

    public void registerJSInterface(WebView webview, WebChromeClient client) {
        if (webview == null) {
            throw new IllegalArgumentException("webview must not be null.");
        }
        JsInterface jsInterface = new JsInterface();
        jsInterface.register(this, webview, client);
    }

    public void showToast(String toast) {
        Log.d("TAG","Js Invoker Native Debug Function");
        // Uses mContext, the application context, to show a long toast with the given text.
        Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
    }
}
