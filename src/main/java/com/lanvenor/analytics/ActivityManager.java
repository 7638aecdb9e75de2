/*
 * Records page resume and pause events for an Android app by queuing them onto a background
 * handler thread, with one manager per application context. onResume and onPause pack the Activity
 * and an optional page name into a JSONObject and send it as a Message. ActivityHandler unpacks it
 * on its own looper and builds event properties for the EventTracker. On resume it also reports an
 * app-startup event whenever the day number stored in preferences under AppStatus/AppUp differs
 * from the current UTC day, then stores the new day.
 */
package com.lanvenor.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManager {
    private static final String LOGTAG = "DotAnalytics.ActvtyMgr";

    /**
     * Keyed by application context, so every Activity of one app shares the same manager and
     * handler thread.
     */
    private static final Map<Context, ActivityManager> sInstances = new HashMap<Context, ActivityManager>();

    private static final int MESSAGE_ON_RESUME = 0;
    private static final int MESSAGE_ON_PAUSE = 1;

    private ActivityHandler _activityHandler;
    private final Context mContext;
    private EventTracker _eventTracker;

    /**
     * Returns null rather than throwing on a null context. Otherwise it creates the manager on
     * first use for that application context and reuses it afterwards. The tracker argument only
     * matters on that first creation; later calls get the existing instance with its original
     * tracker.
     */
    public static synchronized ActivityManager getInstance(Context context, EventTracker tracker) {
        if (context == null) {
            Log.e(LOGTAG, "ActivityManager.getInstance got a null context object!");
            return null;
        }

        synchronized (sInstances) {
            Context appContext = context.getApplicationContext();
            ActivityManager instance = sInstances.get(appContext);

            if (null == instance) {
                instance = new ActivityManager(appContext, tracker);
                sInstances.put(appContext, instance);
            }

            return instance;
        }
    }

    /**
     * Starts one HandlerThread per instance. HandlerThread.getLooper() waits until the thread has
     * prepared its looper, so the handler is usable on return. Calling this public constructor
     * directly bypasses the instance map and starts another thread.
     */
    public ActivityManager(Context context, EventTracker tracker) {
        mContext = context;

        HandlerThread thread = new HandlerThread(getClass().getCanonicalName());
        thread.start();
        _activityHandler = new ActivityHandler(thread.getLooper());

        _eventTracker = tracker;
    }

    /**
     * Returns at once; the Activity is read later on the handler thread, when the event is built
     * and tracked.
     */
    public void onResume(Activity activity) {
        Message msg = _activityHandler.obtainMessage();
        msg.what = MESSAGE_ON_RESUME;
        msg.obj = objWrapper(activity, null);
        _activityHandler.sendMessage(msg);
    }

    public void onPause(Activity activity) {
        Message msg = _activityHandler.obtainMessage();
        msg.what = MESSAGE_ON_PAUSE;
        msg.obj = objWrapper(activity, null);
        _activityHandler.sendMessage(msg);
    }

    public void onResume(Activity activity, String pagename) {
        Message msg = _activityHandler.obtainMessage();
        msg.what = MESSAGE_ON_RESUME;
        msg.obj = objWrapper(activity, pagename);
        _activityHandler.sendMessage(msg);
    }

    public void onPause(Activity activity, String pagename) {
        Message msg = _activityHandler.obtainMessage();
        msg.what = MESSAGE_ON_PAUSE;
        msg.obj = objWrapper(activity, pagename);
        _activityHandler.sendMessage(msg);
    }

    /**
     * Falls back to 0 when nothing has been stored under AppUp yet.
     */
    private int getAppUpDate() {
        JSONObject appStatus = StoredPreferencesUtils.getAppInfo(mContext, "AppStatus");
        return JSONUtils.getIntFromJson(appStatus, "AppUp", 0);
    }

    private void putAppUpDate() {
        JSONObject appStatus = StoredPreferencesUtils.getAppInfo(mContext, "AppStatus");
        appStatus = JSONUtils.putValToJson(appStatus, "AppUp", DateUtils.curUTCDay());
        StoredPreferencesUtils.putAppInfo(mContext, "AppStatus", appStatus);
    }

    /**
     * Example: with a stored day of 100 and a current day of 101, an APPUP event is tracked and
     * 101 is stored, so further resumes on day 101 skip it.
     */
    private void trackAppStartup() {
        int curDay = DateUtils.curUTCDay();
        int appUpDay = getAppUpDate();
        if(appUpDay != curDay) {
            _eventTracker.trackEvent(InnerEvent.INNER_EVENT_APPUP, 0);
            putAppUpDate();
        }
    }

    /**
     * Both values travel in one JSONObject because a Message carries a single obj. With org.json,
     * putting a null pagename removes the key, which is why handleMessage checks has() before
     * reading it.
     */
    private Object objWrapper(Activity activity, String pagename) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("activity", activity);
            obj.put("pagename", pagename);
        } catch (JSONException e) {
            InternalLog.logError(mContext, LOGTAG, "Json put error for activityManager resume.", e);
            return obj;
        }
        return obj;
    }

    public class ActivityHandler extends Handler {
        public ActivityHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The cast relies on the message having been built by objWrapper in this class.
            JSONObject obj = (JSONObject) msg.obj;
            Activity activity = null;
            String pagename = null;
            try {
                activity = (Activity) obj.get("activity");
                if(obj.has("pagename"))
                    pagename = (String) obj.get("pagename");
            } catch (JSONException e) {
                InternalLog.logError(mContext, LOGTAG, "Fetch json error for activityManager handler.", e);
            }

            switch (msg.what) {
                case MESSAGE_ON_RESUME:
                    try {
                        // The startup check runs on the handler thread before every resume event,
                        // keeping preference reads and writes off the caller's thread.
                        trackAppStartup();

                        JSONObject eventProperties = new JSONObject();

                        eventProperties.put("packageName", activity.getPackageName());
                        eventProperties.put("componentName", activity.getComponentName().toShortString());
                        eventProperties.put("callingActivity", activity.getCallingActivity());
                        if(pagename != null)
                            eventProperties.put("pagename", pagename);
                        // Priority 2 matches the default priority that DotAnalytics uses for its
                        // own events.
                        _eventTracker.trackEvent(InnerEvent.INNER_EVENT_PAGE_RESUME, eventProperties, 2);
                    } catch (JSONException e) {
                        InternalLog.logError(mContext, LOGTAG, "Exception tracking activityOnResume", e);
                    }
                    break;
                // Pause builds the same properties as resume but skips the daily startup check.
                case MESSAGE_ON_PAUSE:
                    try {
                        JSONObject eventProperties = new JSONObject();

                        eventProperties.put("packageName", activity.getPackageName());
                        eventProperties.put("componentName", activity.getComponentName().toShortString());
                        eventProperties.put("callingActivity", activity.getCallingActivity());
                        if(pagename != null)
                            eventProperties.put("pagename", pagename);
                        _eventTracker.trackEvent(InnerEvent.INNER_EVENT_PAGE_PAUSE, eventProperties, 2);
                    } catch (JSONException e) {
                        InternalLog.logError(mContext, LOGTAG, "Exception tracking activityOnPause", e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
