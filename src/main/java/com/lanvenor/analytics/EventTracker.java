/*
 * Collects analytics events for one application context, formats them into tab-separated log
 * records, and keeps the user's identifiers in shared preferences with a copy in system settings.
 * Callers get the per-application instance from createTracker, whose constructor starts a
 * low-priority handler thread and queues a policy load and an identify pass. The trackEvent and
 * trackError methods build the event body on the caller's thread and post it as a LOG_EVENT
 * message. The handler thread then adds the log and event headers, bumps the per-event count and
 * writes the record through LogBack. identify restores stored ids from system settings when
 * preferences are empty, corrects or creates the userInfo record, and has EventPoster flush it;
 * posting and policy refreshes go through EventPoster built from the current PolicyParser.
 */
package com.lanvenor.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import ch.qos.logback.core.rolling.LogBack;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;
import com.lanvenor.analytics.packageinfo.APackageInfo;
import com.lanvenor.analytics.packageinfo.PackageInfo;
import com.lanvenor.analytics.userinfo.AppId;
import com.lanvenor.analytics.userinfo.DefaultId;
import com.lanvenor.analytics.userinfo.DeviceId;
import com.lanvenor.analytics.userinfo.SubscriberId;
import com.lanvenor.analytics.userinfo.UserType;
import com.lanvenor.analytics.utils.DateUtils;
import com.lanvenor.analytics.utils.JSONUtils;
import com.lanvenor.analytics.utils.Tokener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EventTracker is used to log and post events.
 */
public class EventTracker {
    private static final String LOGTAG = "DotAnalytics.Tracker";

    // Message codes for the handler thread.
    private static final int LOAD_POLICY = 0;
    /**
     * The three codes must stay distinct because MessageHandler.handleMessage dispatches on
     * msg.what with an if-else chain. The constructor queues LOAD_POLICY ahead of IDENTIFY with
     * equal zero delays, so the policy is loaded first.
     */
    private static final int IDENTIFY = 1;
    private static final int LOG_EVENT = 2;
    /////////////////////////////////////////////////////////

    // Purpose of the stored user information.
    private static final int PURPOSE_CREATE = 0;
    /**
     * Stored under "purpose" in userInfo: CREATE appears only in the "userInfoNewly" copy of a
     * brand-new record, while UPDATE marks the main userInfo record, both when it is created and
     * when it is corrected.
     */
    private static final int PURPOSE_UPDATE = 1;
    /////////////////////////////////////////////////////////

    // Construct a singleton.
    private static final Map<Context, EventTracker> sInstances =
            new HashMap<Context, EventTracker>();
    /////////////////////////////////////////////////////////

    // Lock objects.
    private final Object mHandlerLock = new Object();
    /////////////////////////////////////////////////////////

    // Global environment.
    private final Context        mContext;
    /**
     * Bound to the tracker's own looper, so identify passes, policy loads and event formatting all
     * run one at a time on that thread, which serialises their access to preferences and counters.
     */
    private final Handler        mHandler;
    /////////////////////////////////////////////////////////

    // Important ids.
    private AppId                mAppId;
    /**
     * Each wrapper is queried afresh on every identify pass, and its value is compared with the
     * stored userInfo and the matching Ok flag.
     */
    private DeviceId             mDeviceId;
    private SubscriberId         mSubscriberId;
    private DefaultId            mDefaultId;
    /////////////////////////////////////////////////////////

    // Event start times.
    private final Map<String, Long> mEventTimings;
    /////////////////////////////////////////////////////////

    // Local information.
    private PackageInfo          mPackageInfo;
    /**
     * Supplies locale, time zone, carrier, network type and IP address for every event header,
     * plus the phoneInfo blob stored in userInfo.
     */
    private PhoneInfo            mPhoneInfo;
    /////////////////////////////////////////////////////////

    // Policy carrier class.
    private PolicyParser         mPolicyParser;
    /////////////////////////////////////////////////////////

    private boolean enabledUncaughtException = false;

    // Let's check the important ids have been fixed or not.
    private boolean mAppIdOk = false;
    /**
     * Set to true by identify once the "<package>_...Ok" entry in idInfo reads TRUE or a usable id
     * has just been saved; nothing in this class resets them to false. While any is false and the
     * policy's idSuperCorrection is on, every logged event reruns identify.
     */
    private boolean mDeviceIdOk = false;
    private boolean mDefaultIdOk = false;

    // EventTracker is a singleton in a context.
    public static synchronized EventTracker createTracker(Context context) {
        // A null context is logged and null is returned instead of throwing, so callers must check
        // the result.
        if (context == null) {
            Log.e(LOGTAG,
                    "EventTracker.createTracker got a null context object!");
            return null;
        }
        synchronized (sInstances) {
            // Instances are keyed by application context, so every activity or service of one app
            // shares one tracker and one handler thread; the map lock together with the static
            // synchronized method keeps two callers from creating two trackers.
            Context appContext = context.getApplicationContext();
            EventTracker instance = sInstances.get(appContext);
            if (null == instance) {
                // The first call per application constructs the tracker, which starts its thread
                // and queues LOAD_POLICY and IDENTIFY.
                instance = new EventTracker(appContext);
                sInstances.put(appContext, instance);
            }
            return instance;
        }
    }
    ///////////////////////////////////////////////////////////

    ////////////////// Public interfaces //////////////////////
    protected String getAppId() {
        // The appId saved in userInfo preferences takes precedence; an absent or empty value falls
        // back to the live AppId wrapper, so the reported id stays stable once identify has stored
        // it.
        String appId = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "userInfo"), "appId");
        if (appId == null || appId.equals("")) {
            appId = mAppId.getAppId();
        }
        return appId;
    }

    protected String getDeviceId() {
        // Same rule as getAppId: the stored userInfo deviceId wins, and the live DeviceId value is
        // used only when it is absent or empty.
        String deviceId = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "userInfo"), "deviceId");
        if (deviceId == null || deviceId.equals("")) {
            deviceId = mDeviceId.getDeviceId();
        }
        return deviceId;
    }

    protected JSONObject getDeftIdList() {
        // Returns the subscriber-to-default-id map from userInfo "deftIdList", or null when no
        // userInfo is stored yet or the key is missing; the JSONException is logged, not thrown.
        JSONObject localUserInfo = StoredPreferencesUtils.getAppInfo(mContext, "userInfo");
        if (localUserInfo == null) return null;

        JSONObject deftIdList = null;
        try {
            deftIdList = localUserInfo.getJSONObject("deftIdList");
        } catch (JSONException e) {
            InternalLog.logError(mContext, LOGTAG, "Exception to get deftIdList", e);
        }
        return deftIdList;
    }

    protected int getUserType() {
        // Reads "<package>_userType" from idInfo. identify writes USER_TYPE_DEFAULT for new
        // records and USER_TYPE_RECALL when userInfo was restored from system settings;
        // USER_TYPE_DEFAULT is also returned when idInfo has no entry.
        return JSONUtils.getIntFromJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"),
                "" + mContext.getPackageName() + "_" + "userType", UserType.USER_TYPE_DEFAULT);
    }

    protected String getUserRole() {
        // "<package>_userRole" holds the subscriber id saved by identify; before any identify pass
        // has stored it, the all-zeros string fills this header field.
        String userRole = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"),
                "" + mContext.getPackageName() + "_" + "userRole");
        if (userRole == null) userRole = "000000000000000";
        return userRole;
    }

    protected void timeEvent(String eventName) {
        // Records a start time for the named event; the next logged event with that name reports
        // now minus this time in its header and removes the entry. Timing a name twice keeps only
        // the later start. The lock is needed because this runs on caller threads while
        // getEventHeader reads the map on the handler thread.
        Long writeTime = DateUtils.curUTC();
        synchronized (mEventTimings) {
            mEventTimings.put(eventName, writeTime);
        }
    }
    ///////////////////////////////////////////////////////////

    // Helper function in constructs log entity.
    protected String getLogHeader() {
        // Builds the record prefix: the corner token, the current UTC time as yyyy-MM-dd
        // HH:mm:ss.SSS, space, minus, space, then the policy's character encoding, LOG_VERSION and
        // SDK_VERSION, each followed by a tab. It reads mPolicyParser directly; that field is
        // normally set by the LOAD_POLICY message, which the constructor queued before any
        // LOG_EVENT.
        return Tokener.CORNOR() +
                DateUtils.formatDate(DateUtils.curUTC(), "yyyy-MM-dd HH:mm:ss.SSS") + Tokener.SPACE() +
                Tokener.MINUS() + Tokener.SPACE() +
                mPolicyParser.characterEncode +  Tokener.TAB() +
                PolicyParser.LOG_VERSION + Tokener.TAB() +
                PolicyParser.SDK_VERSION + Tokener.TAB();
    }

    protected String getEventHeader(String eventName, int prior) {
        // Calculate the time intervel of this event.
        Long eventBegin;
        // Read and remove happen under one lock, so a start time is consumed by exactly one logged
        // event; later events with the same name get the NULL duration token unless timeEvent runs
        // again.
        synchronized (mEventTimings) {
            eventBegin = mEventTimings.get(eventName);
            mEventTimings.remove(eventName);
        }

        // Calculate the event count of this event.
        String backEventCount = getSystemString(mContext.getPackageName() + "_" + "eventCount");
        // If preferences lost the counters but system settings still hold a backup string, the
        // backup is restored first, so counting resumes from it instead of starting at zero.
        if (backEventCount != null) {
            if (StoredPreferencesUtils.getAppInfo(mContext, "eventCount") == null) {
                InternalLog.logDebug(mContext, LOGTAG, "EventCount preferences is null, load it from system.settings");
                StoredPreferencesUtils.putAppInfo(mContext, "eventCount", str2Json(backEventCount));
            }
        }
        // Counts are kept per event name in one JSON object: a stored {"login":4} makes this
        // event's evCount 5, which is written back to preferences and then mirrored to system
        // settings. A name never seen before starts at 0 and becomes 1.
        long evCount = JSONUtils.getLongFromJson(StoredPreferencesUtils.getAppInfo(mContext, "eventCount"), "" + eventName, 0);
        evCount += 1;
        StoredPreferencesUtils.putAppInfo(mContext, "eventCount", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "eventCount"), "" + eventName, evCount));

        // Update the eventCount in system.settings.
        putSystemString(mContext.getPackageName() + "_" + "eventCount", JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "eventCount")));

        // With the policy's idSuperCorrection on, each event retries identification until all
        // three ids are confirmed.
        if (mPolicyParser.idSuperCorrection && (!mAppIdOk || !mDeviceIdOk || !mDefaultIdOk)) {
            InternalLog.logDebug(mContext, LOGTAG, "App Id state: " + mAppIdOk +
                    ", Device Id state: " + mDeviceIdOk + ", Default Id state: " + mDefaultIdOk + ", Run the id correcting process ...");
            // This code already runs on the handler thread, so identify() runs here directly and
            // the flags tested on the next line hold the values of this pass.
            identify();
            if (mAppIdOk && mDeviceIdOk && mDefaultIdOk) {
                // Runs only on the pass where the last flag turns true; after that the outer test
                // is false. Example: flushFixedSince 1000 and flushFixedUntil 5000 give increment
                // 4000 and a triggerTime of now + 1000 + a value in [0, 4000). Random.nextInt
                // rejects a bound of zero or less, so flushFixedUntil must exceed flushFixedSince
                // by an amount that fits in an int.
                Long increment = mPolicyParser.flushFixedUntil - mPolicyParser.flushFixedSince;
                Long triggerTime = DateUtils.curUTC() + mPolicyParser.flushFixedSince +
                        new Random(DateUtils.curUTC()).nextInt(increment.intValue());
                InternalLog.logDebug(mContext, LOGTAG, "Id correct successfull, flush fixed data in : " +
                        DateUtils.formatDate(triggerTime, "yyyy-MM-dd HH:mm:ss"));
                flushFixedData(triggerTime);
            }
        }

        // Construct the event header.
        String eventHeader = getAppId() + Tokener.TAB() +
                mPhoneInfo.getLocale() + Tokener.TAB() +
                mPhoneInfo.getTimeZone() + Tokener.TAB() +
                mPhoneInfo.getTimeZoneId() + Tokener.TAB() +
                mPhoneInfo.getCarrier() + Tokener.TAB() +
                mPhoneInfo.getNetworkType() + Tokener.TAB() +
                mPhoneInfo.getIpAddress() + Tokener.TAB() +
                getUserType() + Tokener.TAB() +
                getUserRole() + Tokener.TAB() +
                prior + Tokener.TAB() +
                evCount + Tokener.TAB() +
                DateUtils.curUTC();

        // The header so far holds app id, six phone fields, user type, user role, priority, count
        // and current UTC time, tab-separated. The duration field is now minus the timeEvent start
        // (start 1000, now 3500 gives 2500) or the NULL token, and both forms end in a tab so the
        // body follows directly.
        if (null != eventBegin) {
            eventHeader = eventHeader + Tokener.TAB() +
                    (DateUtils.curUTC() - eventBegin) + Tokener.TAB();
        } else {
            eventHeader = eventHeader + Tokener.TAB() +
                    Tokener.NULL() + Tokener.TAB();
        }
        return eventHeader;
    }

    protected String getEventBody(String eventName, short type) {
        // Plain custom body: name, type, package info, NULL for the label, NULL for the
        // properties, then a line feed; the label and properties overloads fill these same five
        // positions.
        return  eventName + Tokener.TAB() +
                type + Tokener.TAB() +
                mPackageInfo.getPackageInfo() + Tokener.TAB() +
                Tokener.NULL() + Tokener.TAB() +
                Tokener.NULL() + Tokener.LF();
    }

    protected String getEventBody(String eventName, short type, String label) {
        // A null label falls back to the plain body, so the NULL token takes the label slot.
        if (null == label) return getEventBody(eventName, type);
        return  eventName + Tokener.TAB() +
                type + Tokener.TAB() +
                mPackageInfo.getPackageInfo() + Tokener.TAB() +
                label + Tokener.TAB() +
                Tokener.NULL() + Tokener.LF();
    }

    protected String getEventBody(String eventName, short type, JSONObject properties) {
        // The String cast selects the label overload, since a bare null would match both String
        // and JSONObject; with a null label that overload then falls back to the plain body.
        if (null == properties) return getEventBody(eventName, type, (String) null);
        return  eventName + Tokener.TAB() +
                type + Tokener.TAB() +
                mPackageInfo.getPackageInfo() + Tokener.TAB() +
                Tokener.NULL() + Tokener.TAB() +
                properties + Tokener.LF();
    }

    protected String getEventBody(String eventName, short type, String label, JSONObject properties) {
        // Each null argument drops to a narrower overload; with both null the chain ends at the
        // plain body.
        if (null == label) return getEventBody(eventName, type, properties);
        if (null == properties) return getEventBody(eventName, type, label);
        return  eventName + Tokener.TAB() +
                type + Tokener.TAB() +
                mPackageInfo.getPackageInfo() + Tokener.TAB() +
                label + Tokener.TAB() +
                properties + Tokener.LF();
    }

    protected String getEventBody(String eventName, short type, String summary, Throwable ex) {
        // The stack trace, empty when ex is null, is wrapped in a JSON object under "StackTrace"
        // so that JSONObject.toString escapes its line breaks and the record stays on one line
        // ending in LF.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if ( null != ex ) {
            ex.printStackTrace(pw);
        }
        JSONObject stackTrace = new JSONObject();
        try {
            stackTrace.put("StackTrace", sw.toString());
        } catch (JSONException e) {
            InternalLog.logError(mContext, LOGTAG, "Put exception event failed", e);
        }
        // Exception bodies carry an extra system-info field, so they have six fields against five
        // for custom events; a null summary becomes the NULL token.
        if (null == summary) {
            return eventName + Tokener.TAB() +
                    type + Tokener.TAB() +
                    mPackageInfo.getPackageInfo() + Tokener.TAB() +
                    SystemInfo.getSystemInfo(mContext) + Tokener.TAB() +
                    Tokener.NULL() + Tokener.TAB() +
                    stackTrace.toString() + Tokener.LF();
        }
        return  eventName + Tokener.TAB() +
                type + Tokener.TAB() +
                mPackageInfo.getPackageInfo() + Tokener.TAB() +
                SystemInfo.getSystemInfo(mContext) + Tokener.TAB() +
                summary + Tokener.TAB() +
                stackTrace.toString() + Tokener.LF();
    }
    ////////////////////////////////////////////////////////////////////

    /**
     * Public interfaces recorded event
     */
    protected void trackEvent(String eventName,  int prior) {
        // The body is built on the caller's thread and queued with no delay; the header and the
        // per-event count are added later on the handler thread.
        String eventBody = getEventBody(eventName, EventType.EVENT_TYPE_CUSTOM);
        logEvent(eventName, eventBody, prior, 0);
    }

    protected void trackEvent(String eventName, String label,  int prior) {
        String eventBody = getEventBody(eventName, EventType.EVENT_TYPE_CUSTOM, label);
        logEvent(eventName, eventBody, prior, 0);
    }

    protected void trackEvent(String eventName, JSONObject properties,  int prior) {
        String eventBody = getEventBody(eventName, EventType.EVENT_TYPE_CUSTOM, properties);
        logEvent(eventName, eventBody, prior, 0);
    }

    protected void trackEvent(String eventName, Map<String, Object> properties, int prior) {
        // A null map records the event with no properties.
        if (null == properties) {
            trackEvent(eventName, prior);
        } else {
            // new JSONObject(map) throws NullPointerException for a null key; the event is then
            // logged as an error and dropped.
            try {
                trackEvent(eventName, new JSONObject(properties), prior);
            } catch (NullPointerException e) {
                InternalLog.logError(mContext, LOGTAG, "Can't have null keys in the properties of track!", e);
            }
        }
    }

    protected void trackError(String eventName, String errorSummary, Throwable ex, int prior) {
        // Read through getInstance: the handler thread may not have set mPolicyParser yet.
        if (PolicyParser.getInstance(mContext).TRACK_EXTER_ERROR) {
            // When the policy's TRACK_EXTER_ERROR is off, the call does nothing and no body is
            // built.
            String eventBody = getEventBody(eventName, EventType.EVENT_TYPE_EXCEPTION, errorSummary, ex);
            logEvent(eventName, eventBody, prior, 0);
        }
    }
    ////////////////////////////////////////////////////////////////////

    protected synchronized void enableUncaughtExceptionHandler() {
        // The flag, under the method's lock, keeps the handler from being installed twice, which
        // would chain the tracker onto itself and report each crash twice.
        if (!enabledUncaughtException) {
            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    // The crash is queued as a priority-2 exception event, then passed on so that
                    // any previously installed handler still runs.
                    trackError(InnerEvent.INNER_EVENT_UNCAUGHT_EXCEPTION, String.valueOf(e), e, 2);
                    if (null != oldHandler)
                        oldHandler.uncaughtException(t, e);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(handler);
            enabledUncaughtException = true;
        }
    }

    /**
     * Returns null for null or malformed text; the parse error is printed, not thrown.
     */
    protected JSONObject str2Json(String jsonStr) {
        JSONObject json = null;
        if (null != jsonStr) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /////////////////// wrapper for user information //////////////////////
    private void identify() {
        // Runs only on the handler thread. It restores backups, then either corrects the stored
        // userInfo or creates one; userRecalled marks a record restored from system settings, so a
        // recall event is queued at the end.
        boolean userRecalled = false;

        // Get app pacakge name.
        String packageName = mContext.getPackageName();

        // Check idInfo in settings.system.
        String backIdInfo = getSystemString( mContext.getPackageName() + "_" + "idInfo");
        // The idInfo backup is restored only when preferences have none, so local data wins over
        // the system-settings copy.
        if (backIdInfo != null) {
            if (StoredPreferencesUtils.getAppInfo(mContext, "idInfo") == null) {
                StoredPreferencesUtils.putAppInfo(mContext, "idInfo", str2Json(backIdInfo));
            }
        }

        // Check userInfo in settings.system.
        String backUserInfo = getSystemString( mContext.getPackageName() + "_" + "userInfo");
        // A userInfo backup with no local userInfo means this install saw the user before: the
        // user type becomes RECALL and the backup becomes the local record, which then goes
        // through the correction branch below.
        if (null != backUserInfo) {
            if (StoredPreferencesUtils.getAppInfo(mContext, "userInfo") == null) {
                InternalLog.logDebug(mContext, LOGTAG, "This is a recall user, update user type to settings.system or somewhere.");
                StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), ""+packageName+"_"+"userType", UserType.USER_TYPE_RECALL));
                InternalLog.logDebug(mContext, LOGTAG, "Settings.System had backup about userInfo, sync it to local preference.");
                StoredPreferencesUtils.putAppInfo(mContext, "userInfo", str2Json(backUserInfo));
                // Update the id info, the user is a recall user.
                userRecalled = true;
            }
        }

        try {
            JSONObject userInfo = StoredPreferencesUtils.getAppInfo(mContext, "userInfo");
            // needUpdateUserInfo starts from the stored userInfoChanged flag, so a pending change
            // stays pending; any correction below also sets it.
            boolean needUpdateUserInfo = JSONUtils.getBoolFromJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoChanged", false);

            if (userInfo != null) {
                InternalLog.logDebug(mContext, LOGTAG, "userInfo is not null, update it if necessary.");
                // getJSONObject and getJSONArray throw when these keys are missing, which sends
                // the pass to the catch block and skips every remaining step.
                JSONObject defaultId = userInfo.getJSONObject("deftIdList");
                JSONArray subscriberId = userInfo.getJSONArray("subscriberList");

                // Get app information by carrier wrapper class.
                String appId = mAppId.getAppId();

                // Update APP_ID.
                String appIdFlag = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "appIdOk");
                // App id: a stored TRUE flag only sets mAppIdOk. Otherwise a live id containing
                // the package name is saved into userInfo and idInfo and flagged TRUE, so later
                // passes skip it.
                if (appIdFlag != null && appIdFlag.equals("TRUE")) {
                    mAppIdOk = true;
                }
                if (((appIdFlag == null) || (appIdFlag.equals("TRUE") == false)) && appId != null && appId.contains(packageName) ) {
                    userInfo.put("appId", appId);
                    userInfo.put("application", packageName);
                    StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "appId", appId));
                    StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "appIdOk", "TRUE"));
                    mAppIdOk = true;
                    needUpdateUserInfo = true;    // This is just a id correcting trans, it will not lead to a recall event.
                }

                // Update DEVICE_ID.
                String deviceId = mDeviceId.getDeviceId();
                String devIdFlag = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "deviceIdOk");
                if (devIdFlag != null && devIdFlag.equals("TRUE")) {
                    mDeviceIdOk = true;
                }
                // The device id follows the same rule, except that a live id containing the
                // all-zeros string is not accepted and the flag stays unset, so the next pass
                // tries again.
                if (((devIdFlag == null) || (devIdFlag.equals("TRUE") == false)) && deviceId.contains("000000000000000") == false) {
                    userInfo.put("deviceId", deviceId);
                    StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "deviceIdOk", "TRUE"));
                    mDeviceIdOk = true;
                    needUpdateUserInfo = true;    // This is just a id correcting trans, it will not lead to a recall event.
                }

                // Update the subscriber id and default id.
                String subscriberBase = mSubscriberId.getSubscriberId();
                String defaultIdBase = mDefaultId.getDefaultId();
                // Default ids are tracked per subscriber: the flag key includes subscriberBase, so
                // a new subscriber starts unconfirmed even when an earlier one was confirmed.
                String defIdFlag = JSONUtils.getStrFromJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ subscriberBase + "_" + "defaultIdOk");
                if (defIdFlag != null && defIdFlag.equals("TRUE")) {
                    mDefaultIdOk = true;
                }

                // An unknown subscriber is appended to subscriberList with a default id; while the
                // live default id contains the all-zeros string, the stored appId is used instead
                // and the flag stays unset.
                if (defaultId.has(subscriberBase) == false) {
                    subscriberId.put(subscriberBase);

                    // Update default id with mobile Id.
                    if (defaultIdBase.contains("000000000000000")) {
                        defaultIdBase = userInfo.getString("appId");
                    } else {
                        StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"),
                                        "" + packageName + "_" + subscriberBase + "_" + "defaultIdOk", "TRUE"));
                        mDefaultIdOk = true;
                    }

                    // Add default id into local default id list.
                    defaultId.put(subscriberBase, defaultIdBase);
                    userInfo.put("subscriberList", subscriberId);
                    userInfo.put("deftIdList", defaultId);
                    needUpdateUserInfo = true;
                } else {
                    // A known but unconfirmed subscriber has its entry replaced once a live
                    // default id without the all-zeros string appears.
                    if (defaultId.has(subscriberBase) && ((defIdFlag == null) || (defIdFlag.equals("TRUE") == false))) {
                        if (defaultIdBase.contains("000000000000000") == false) {
                            defaultId.put(subscriberBase, defaultIdBase);
                            userInfo.put("subscriberList", subscriberId);
                            userInfo.put("deftIdList", defaultId);
                            StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"),
                                    "" + packageName + "_" + subscriberBase + "_" + "defaultIdOk", "TRUE"));
                            mDefaultIdOk = true;
                            needUpdateUserInfo = true;    // This is just a id correcting trans, it will not lead to a recall event.
                        }
                    }
                }
                // In this branch userRole is set to the current subscriber id whether or not
                // anything else changed.
                StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "userRole", subscriberBase));

                // Update the userInfo according to phone info and the timestamp.
                if (needUpdateUserInfo) {
                    // Only when something changed is the record stamped with phone info, time and
                    // purpose UPDATE, saved, flagged, and mirrored together with idInfo to system
                    // settings.
                    userInfo.put("phoneInfo", mPhoneInfo.getPhoneInfo());

                    Long timestamp = DateUtils.curUTC();
                    userInfo.put("timestamp", timestamp);
                    userInfo.put("purpose", PURPOSE_UPDATE);

                    StoredPreferencesUtils.putAppInfo(mContext, "userInfo", userInfo);
                    // userInfoChanged is set to true here and never cleared in this class, so
                    // while it stays true each later pass repeats this rewrite.
                    StoredPreferencesUtils.putAppInfo(mContext, "flag", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoChanged", true));

                    // Update User Information and ID Information
                    putSystemString(mContext.getPackageName() + "_" + "userInfo", JSONUtils.json2Str(userInfo));
                    putSystemString(mContext.getPackageName() + "_" + "idInfo", JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "idInfo")));
                }
            } else {
                InternalLog.logDebug(mContext, LOGTAG, "userInfo is null, this is a new device, generate user info for it.");
                // Get app information by carrier wrapper class.
                String appId = mAppId.getAppId();
                // New device: an app id containing the package name is confirmed at once;
                // otherwise the id is used unconfirmed.
                if (appId != null && appId.length() > 0 && appId.contains(packageName)) {
                    StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "appIdOk", "TRUE"));
                    mAppIdOk = true;
                } else {
                    appId = mAppId.getAppId();
                }
                StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"appId", appId));
                StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "userType", UserType.USER_TYPE_DEFAULT));

                String deviceId = mDeviceId.getDeviceId();
                String defaultIdBase = mDefaultId.getDefaultId();
                String subscriberBase = mSubscriberId.getSubscriberId();

                userInfo = new JSONObject();
                userInfo.put("appId", appId);
                userInfo.put("application", packageName);
                userInfo.put("versionCode", mPackageInfo.getVersionCode());
                userInfo.put("signature", mPackageInfo.getSignature());
                // An all-zeros device id is replaced by the app id and left unconfirmed; the
                // default id below gets the same substitution.
                if (deviceId.contains("000000000000000")) {
                    deviceId = appId;
                } else {
                    StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "deviceIdOk", "TRUE"));
                    mDeviceIdOk = true;
                }
                userInfo.put("deviceId", deviceId);

                JSONArray subscriberId = new JSONArray();
                subscriberId.put(subscriberBase);
                userInfo.put("subscriberList", subscriberId);

                JSONObject defaultId = new JSONObject();
                if (defaultIdBase.contains("000000000000000")) {
                    defaultIdBase = appId;
                } else {
                    StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ subscriberBase + "_" + "defaultIdOk", "TRUE"));
                    mDefaultIdOk = true;
                }
                defaultId.put(subscriberBase, defaultIdBase);
                userInfo.put("deftIdList", defaultId);

                userInfo.put("phoneInfo", mPhoneInfo.getPhoneInfo());
                Long timestamp = DateUtils.curUTC();
                userInfo.put("timestamp", timestamp);
                StoredPreferencesUtils.putAppInfo(mContext, "idInfo", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "idInfo"), "" + packageName +"_"+ "userRole", subscriberBase));

                // APP user information set into local buffer.
                userInfo.put("purpose", PURPOSE_CREATE);
                // The new record is saved twice: first with purpose CREATE under userInfoNewly
                // together with the userInfoNewlyChanged flag, then, after purpose is switched to
                // UPDATE, as the main userInfo.
                StoredPreferencesUtils.putAppInfo(mContext, "userInfoNewly", userInfo);
                StoredPreferencesUtils.putAppInfo(mContext, "flag", JSONUtils.putValToJson(StoredPreferencesUtils.getAppInfo(mContext, "flag"), "userInfoNewlyChanged", true));
                userInfo.put("purpose", PURPOSE_UPDATE);
                StoredPreferencesUtils.putAppInfo(mContext, "userInfo", userInfo);

                // Update User Information and ID Information
                putSystemString(mContext.getPackageName() + "_" + "userInfo", JSONUtils.json2Str(userInfo));
                // Backups reach system settings before the immediate flush and the user-increase
                // event are issued.
                putSystemString(mContext.getPackageName() + "_" + "idInfo", JSONUtils.json2Str(StoredPreferencesUtils.getAppInfo(mContext, "idInfo")));

                // Flush user information immediately.
                flushFixedData(0);
                // Track a user increase event.
                trackEvent(InnerEvent.INNER_EVENT_USER_INCREASE, 0);
            }

            // trackEvent only posts a message, so the recall event is logged after this identify
            // pass returns.
            if (userRecalled) {
                trackEvent(InnerEvent.INNER_EVENT_USER_RECALL, 0);
            }
        } catch (JSONException e) {
            // A JSON error stops the rest of the pass; flags already set stay set, and a later
            // pass, such as one run by idSuperCorrection, tries again.
            InternalLog.logError(mContext, LOGTAG, "Exception to identify user info", e);
        }
    }
    /////////////////////////////////////////////////////////////////

    /////////////////// wrapper for some differences between api-level ///
    private String getSystemString(String name) {
        String value = null;
        // On API level M and above the branch is empty and null is returned, so no backup is read
        // there; below M the value comes from Settings.System and is null when unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        } else {
            ContentResolver contentResolver = mContext.getContentResolver();
            value = Settings.System.getString(contentResolver, name);
        }
        return value;
    }

    private int getSystemInt(String name, int def) {
        // On M and above 0 is returned without consulting def; below M a missing setting yields
        // def.
        int value = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        } else {
            ContentResolver contentResolver = mContext.getContentResolver();
            value = Settings.System.getInt(contentResolver, name, def);
        }
        return value;
    }

    private void putSystemString(String name, String value) {
        // Writes happen only below M, and Settings.System writes need the WRITE_SETTINGS
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        } else {
            ContentResolver contentResolver = mContext.getContentResolver();
            Settings.System.putString(contentResolver, name, value);
        }
    }

    private void putSystemInt(String name, int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        } else {
            ContentResolver contentResolver = mContext.getContentResolver();
            Settings.System.putInt(contentResolver, name, value);
        }
    }
    //////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////
    protected void flushFixedData(long delayed) {
        // Each call looks up the poster by context and the current policy.
        EventPoster eventPoster = getEventPoster(mContext);
        eventPoster.postFixedData(delayed);
    }

    public void flushVariableData(int type, long delayed) {
        // Same delegation as flushFixedData, with the data type passed through to the poster.
        EventPoster eventPoster = getEventPoster(mContext);
        eventPoster.postVariableData(type, delayed);
    }

    protected void updatePolicy(long delayed) {
        // Delegates the refresh to EventPoster.loadPolicy; mPolicyParser itself is not reloaded
        // here.
        EventPoster eventPoster = getEventPoster(mContext);
        eventPoster.loadPolicy(delayed);
    }
    //////////////////////////////////////////////////////////////////////

    //////////////////////// Alive report ////////////////////////////////
    protected void aliveReport() {
        // The ALIVE event is queued at priority 2 first, then the poster's alive tick starts with
        // no delay.
        trackEvent(InnerEvent.INNER_EVENT_ALIVE, 2);
        EventPoster eventPoster = getEventPoster(mContext);
        eventPoster.aliveTick(0);
    }
    //////////////////////////////////////////////////////////////////////

    private EventPoster getEventPoster(Context context) {
        // An alarm asks for the poster as soon as it creates the tracker, before LOAD_POLICY has run.
        if (mPolicyParser == null) {
            // Once set here or by LOAD_POLICY, the parser is reused by every later call.
            mPolicyParser = PolicyParser.getInstance(context);
            mPolicyParser.loadPolicys();
        }
        return EventPoster.getInstance(context, mPolicyParser);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    private void identify(long delayed) {
        synchronized (mHandlerLock) {
            // The message is handled on the tracker's thread after delayed milliseconds and runs
            // identify there.
            Message msg = Message.obtain();
            msg.what = IDENTIFY;
            InternalLog.logDebug(mContext, LOGTAG, "send a delayed message: " + msg.what + ", delayed: " + delayed);
            mHandler.sendMessageDelayed(msg, delayed);
        }
    }

    private void loadPolicy(long delayed) {
        synchronized (mHandlerLock) {
            Message msg = Message.obtain();
            msg.what = LOAD_POLICY;
            InternalLog.logDebug(mContext, LOGTAG, "send a delayed message: " + msg.what + ", delayed: " + delayed);
            mHandler.sendMessageDelayed(msg, delayed);
        }
    }

    private void logEvent(String eventName, String eventBody, int prior, long delayed) {
        synchronized (mHandlerLock) {
            Message msg = Message.obtain();
            // Bundle the record body.
            Bundle record = new Bundle();
            // Name, body and priority travel in the message's Bundle under "name", "body" and
            // "prior", the keys MessageHandler reads back.
            record.putString("name", eventName);
            record.putString("body", eventBody);
            record.putInt("prior", prior);

            msg.what = LOG_EVENT;
            msg.setData(record);

            InternalLog.logDebug(mContext, LOGTAG, "send a delayed message: " + msg.what + ", delayed: " + delayed);
            mHandler.sendMessageDelayed(msg, delayed);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Create class instance in a context ///////////////////////
    EventTracker(Context context) {
        // Receives the application context from createTracker; the handler thread started below is
        // never quit in this class.
        mContext = context;

        // Create a handler thread
        HandlerThread thread = new HandlerThread("com.lanvenor.analytics.AnalyticsTracker", Thread.MIN_PRIORITY);
        // The thread must be started before getLooper, which waits until the looper exists.
        thread.start();

        // Create a handler bind with the message handler thread.
        mHandler = new MessageHandler(thread.getLooper());

        // Alloc carrier wrapper class.
        mAppId = new AppId(mContext);
        mDeviceId = new DeviceId(mContext);
        mSubscriberId = new SubscriberId(mContext);
        mDefaultId = new DefaultId(mContext);

        // Alloc default time object.
        mEventTimings = new HashMap<String, Long>();

        // Create package and phone information.
        mPackageInfo = new APackageInfo(context);
        // Both info objects must exist before identify is queued, since identify and every event
        // header read them.
        mPhoneInfo = new APhoneInfo(context);

        // update the tracker policy.
        loadPolicy(0);

        // Check user information.
        identify(0);
    }

    /**
     * Handles every queued message on the tracker's thread in arrival order, so identify, policy
     * loads and event formatting never overlap.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_POLICY) {
                mPolicyParser = PolicyParser.getInstance(mContext);
                // When getInstance yields null, the field stays null and none of the setup below
                // runs.
                if (mPolicyParser == null) {
                    InternalLog.logDebug(mContext, LOGTAG, "mPolicyParser is null in EventTracker.MessageHandler");
                    return;
                }

                mPolicyParser.loadPolicys();
                // The uncaught-exception handler and the package receiver are set up only when the
                // policy asks; each handled LOAD_POLICY with watchPackage registers a new
                // PackageMonitor.
                if (mPolicyParser.TRACK_UNCAUGHT_ERROR) {
                    enableUncaughtExceptionHandler();
                }
                if (mPolicyParser.watchPackage) {
                    mContext.registerReceiver(new PackageMonitor(), PackageMonitor.sPackageFilt);
                }
            } else if (msg.what == IDENTIFY) {
                identify();
            } else if (msg.what == LOG_EVENT) {
                // The header is built now, so counts, ids and duration reflect handling time, not
                // the time of the trackEvent call.
                Bundle record = msg.getData();
                String eventName = record.getString("name");
                String eventBody = record.getString("body");
                int prior = record.getInt("prior");

                String entity = getLogHeader() + getEventHeader(eventName, prior) + eventBody;
                // A new LogBack is created for each record with the event's priority, and the full
                // entity is passed to its i method.
                LogBack logback = new LogBack(prior);
                logback.i(entity);
            }
        }
    }
}
