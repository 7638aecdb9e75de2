/*
 * Holds the SDK's runtime configuration as public fields with built-in defaults, and overwrites
 * them from an XML policy document. Callers get one instance per application context through
 * getInstance, then call loadPolicys. It reads policy.xml from the app's files directory if that
 * file exists, otherwise from the bundled assets, and falls back to the assets if the
 * files-directory copy fails. Parsing walks start tags with a pull parser and assigns each
 * recognised tag's text to its field, so tags absent from the document keep their defaults. After
 * parsing, loadPolicys may enable the tracker's uncaught-exception handler and log the final
 * values.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Other code reads the fields directly, so a value is visible as soon as parsePolicys assigns it;
 * no lock or copy stands between parsing and readers.
 */
public class PolicyParser {

    private static final String LOGTAG = "DotAnalytics.Policy";
    /**
     * Static, so every instance shares it: each constructor call replaces it, and loadPolicys,
     * reportUncaughtException and broadcastCustomedIntents on any instance use the most recently
     * stored context.
     */
    private static Context mContext = null;

    public static final String SDK_VERSION = "1.6.1";
    public static final String LOG_VERSION = "1.0.2";
    public static final String POLICY_NAME = "policy.xml";
    /**
     * Static and overwritten by the PolicyVersion tag, so a load through any instance changes the
     * value every instance sees.
     */
    public static String POLICY_VERSION = "1.0.0";
    /**
     * Also static and set from the EnableUTC tag, so it is shared across instances like
     * POLICY_VERSION.
     */
    public static boolean ENABLE_UTC = true;

    // One instance per application context
    private static final Map<Context, PolicyParser> sInstances = new HashMap<>();

    /**
     * Gates the configuration dump at the end of loadPolicys; because it is tested after parsing,
     * the policy's EnableDebugLogging value decides whether that dump appears.
     */
    public boolean DEBUG = true;
    public boolean TRACK_DEBUG_LOG = false;
    public boolean TRACK_INTER_ERROR = true;
    public boolean TRACK_EXTER_ERROR = true;
    /**
     * Tested by reportUncaughtException only after parsing, so the policy value, not this default,
     * decides whether the handler is enabled.
     */
    public boolean TRACK_UNCAUGHT_ERROR = true;

    public boolean enableTracking = true;

    // For Cache Self Constrain
    public Long RolloverLimitP0 = 25L;
    public Long RolloverLimitP1 = 25L;
    /**
     * Defaults work out to 10 * 1024 = 10240 here and 200 * 1024 = 204800 for each bulk upload
     * limit; the policy can replace them with any value Long.valueOf accepts, with no range check.
     */
    public Long RolloverLimitP2 = 10 * 1024L;
    public Long bulkUploadLimitP0 = 200 * 1024L;
    public Long bulkUploadLimitP1 = 200 * 1024L;
    public Long bulkUploadLimitP2 = 200 * 1024L;
    /**
     * Parsed with Double.valueOf, so policy text such as 0.04 or 4e-2 is accepted.
     */
    public Double compressionRatio = 0.04;

    // ID Stuff
    public boolean idSuperCorrection = true;

    // Flush Related
    public boolean alarmWakeup = false;
    /**
     * Time values are in milliseconds: 24 * 3600000 = 86,400,000 ms is one day, and 30 * 60 * 1000
     * = 1,800,000 ms below is 30 minutes.
     */
    public Long flushVariableInterval = 24 * 3600000L; // 1 day
    public Long flushVariableSince = 0L;
    public Long flushVariableUntil = 1 * 3600000L;
    public Long flushRepairSince = 0L; // 0 minutes
    public Long flushRepairUntil = 0L; // 0 minutes
    public Long flushFixedSince = 30 * 60 * 1000L; // 30 minutes
    public Long flushFixedUntil = 60 * 60 * 1000L; // 60 minutes
    public Long loadIntervalSince = 240 * 60 * 1000L; // 240 minutes
    public Long loadIntervalUntil = 360 * 60 * 1000L; // 360 minutes
    public boolean effectImmediately = false;

    public Long failRetrySince = 1 * 3600000L; // 1 hours
    public Long failRetryUntil = 2 * 3600000L; // 2 hours
    /**
     * Read with Integer.parseInt, so non-integer or out-of-int-range text in FailRetryTimesLimit
     * throws and ends that parse early.
     */
    public int failRetryTimesLimit = 3;
    /**
     * 7 * 24 is an int (168), then times the long literal 3600000L gives 604,800,000 ms, computed
     * as a long.
     */
    public Long dataExpiration = 7 * 24 * 3600000L; // 7 days
    public Long sessionExpiredLimit = 30000L;  // 30 seconds

    // Network Endpoints
    public String fixedDataEndpoint = "https://log.sdk-service.example:9467/putDataHttp";
    /**
     * Endpoint strings are taken verbatim from the policy text, without URL validation.
     */
    public String variableDataEndpoint = "https://log.sdk-service.example:9467/putDataHttp";
    public String policyEndpoint = "https://info.sdk-service.example:9460/config/policy";
    /**
     * Set by the Encode tag; parsePolicys itself always reads the policy document as UTF-8
     * regardless of this value.
     */
    public String characterEncode = "UTF-8";

    // Synchronize Strategy
    public int transmitPolicy = 1;
    public int waitOnlineTimesLimit = 3;
    public int waitWifiTimesLimit = 16;
    public Long aliveReportInterval = 24 * 3600000L;
    /**
     * Both timeouts default to 30 * 1000 = 30000 and are parsed with Integer.parseInt like the
     * other int fields.
     */
    public int httpConnectTimeout = 30 * 1000;
    public int httpReadingTimeout = 30 * 1000;

    // For Collecting User Information
    public boolean watchPackage = false;

    // Communicate With Other Components
    public boolean broadcastIntent = false;
    public String intentAction1 = "com.lanvenor.analytics.ACTION1";
    public String intentAction2 = "com.lanvenor.analytics.ACTION2";
    public String intentExtra1 = "com.lanvenor.analytics.EXTRA1";
    public String intentExtra2 = "com.lanvenor.analytics.EXTRA2";

    /**
     * Typed Object, but this class only ever assigns Strings to it: this default or the
     * ReversedPolicy tag text.
     */
    public Object  reversedPolicy1 = "A Policy Object1";
    public Object  reversedPolicy2 = "A Policy Object2";

    /**
     * Returns null for a null context. Otherwise it keys the cache by getApplicationContext(), so
     * an Activity and its Application share one instance. The returned object holds defaults until
     * loadPolicys is called.
     */
    public static synchronized PolicyParser getInstance(Context context) {
        if (null == context) {
            Log.e(LOGTAG, "PolicyParser.getInstance got a null context object!");
            return null;
        }

        PolicyParser ret;
        // The check-then-put runs under a lock, so concurrent callers with the same application
        // context get a single instance.
        synchronized (sInstances) {
            Context appContext = context.getApplicationContext();
            if (!sInstances.containsKey(appContext)) {
                ret = new PolicyParser(appContext);
                sInstances.put(appContext, ret);
            } else {
                ret = sInstances.get(appContext);
            }
        }
        return ret;
    }

    /**
     * Private so instances only come from getInstance; stores the application context into the
     * shared static field.
     */
    private PolicyParser(Context context) {
        mContext = context;
    }

    public void loadPolicys() {
        // A file in the app's private files directory takes precedence over the bundled asset of
        // the same name.
        File file = new File(mContext.getFilesDir() + "/" + POLICY_NAME);
        if (!file.exists()) {
            // try-with-resources closes the stream whether or not parsing throws.
            try (InputStream input = mContext.getAssets().open(POLICY_NAME)) {
                InternalLog.logDebug(mContext, LOGTAG, "Parse the default policy ...");
                parsePolicys(input);
            } catch (Exception e) {
                InternalLog.logError(mContext, LOGTAG, "Parsing default policy error: ", e);
            }
        } else {
            try (InputStream input = new FileInputStream(file)) {
                InternalLog.logDebug(mContext, LOGTAG, "Parse the remote policy ...");
                parsePolicys(input);
            } catch (Exception e) {
                // The failed pass may have already updated some fields. The asset pass below
                // overwrites only tags present in the asset, so other fields keep what the failed
                // pass set.
                InternalLog.logError(mContext, LOGTAG, "Parsing remote policy error: ", e);

                InternalLog.logDebug(mContext, LOGTAG, "Attempt parsing default policy...");
                try (InputStream input = mContext.getAssets().open(POLICY_NAME)) {
                    parsePolicys(input);
                } catch (Exception ex) {
                    InternalLog.logError(mContext, LOGTAG, "Parsing default policy error: ", ex);
                }
            }
        }

        // Runs after parsing so the policy's EnableTrackUncaughtError value is the one tested; it
        // runs even when every parse failed, using defaults or partial values.
        reportUncaughtException();
        if (DEBUG) {
            InternalLog.logDebug(mContext, LOGTAG, "DotAnalytics configured with:"
                    + "\n    SDK_VERSION -> " + SDK_VERSION
                    + "\n    LOG_VERSION -> " + LOG_VERSION
                    + "\n    POLICY_VERSION -> " + POLICY_VERSION
                    + "\n    DEBUG -> " + DEBUG
                    + "\n    TRACK_DEBUG_LOG -> " + TRACK_DEBUG_LOG
                    + "\n    TRACK_INTER_ERROR -> " + TRACK_INTER_ERROR
                    + "\n    TRACK_EXTER_ERROR -> " + TRACK_EXTER_ERROR
                    + "\n    TRACK_UNCAUGHT_ERROR -> " + TRACK_UNCAUGHT_ERROR
                    + "\n    enableTracking -> " + enableTracking
                    + "\n    RolloverLimitP0 -> " + RolloverLimitP0
                    + "\n    RolloverLimitP1 -> " + RolloverLimitP1
                    + "\n    RolloverLimitP2 -> " + RolloverLimitP2
                    + "\n    bulkUploadLimitP0 -> " + bulkUploadLimitP0
                    + "\n    bulkUploadLimitP1 -> " + bulkUploadLimitP1
                    + "\n    bulkUploadLimitP2 -> " + bulkUploadLimitP2
                    + "\n    compressionRatio -> " + compressionRatio
                    + "\n    idSuperCorrection -> " + idSuperCorrection
                    + "\n    alarmWakeup -> " + alarmWakeup
                    + "\n    flushVariableInterval -> " + flushVariableInterval
                    + "\n    flushVariableSince -> " + flushVariableSince
                    + "\n    flushVariableUntil -> " + flushVariableUntil
                    + "\n    flushRepairSince -> " + flushRepairSince
                    + "\n    flushRepairUntil -> " + flushRepairUntil
                    + "\n    flushFixedSince -> " + flushFixedSince
                    + "\n    flushFixedUntil -> " + flushFixedUntil
                    + "\n    loadIntervalSince -> " + loadIntervalSince
                    + "\n    loadIntervalUntil -> " + loadIntervalUntil
                    + "\n    effectImmediately -> " + effectImmediately
                    + "\n    failRetrySince -> " + failRetrySince
                    + "\n    failRetryUntil -> " + failRetryUntil
                    + "\n    failRetryTimesLimit -> " + failRetryTimesLimit
                    + "\n    dataExpiration -> " + dataExpiration
                    +"\n    sessionExpiredLimit -> " + sessionExpiredLimit
                    + "\n    fixedDataEndpoint -> " + fixedDataEndpoint
                    + "\n    variableDataEndpoint -> " + variableDataEndpoint
                    + "\n    policyEndpoint -> " + policyEndpoint
                    + "\n    characterEncode -> " + characterEncode
                    + "\n    transmitPolicy -> " + transmitPolicy
                    + "\n    waitOnlineTimesLimit -> " + waitOnlineTimesLimit
                    + "\n    waitWifiTimesLimit -> " + waitWifiTimesLimit
                    + "\n    aliveReportInterval -> " + aliveReportInterval
                    + "\n    httpConnectTimeout -> " + httpConnectTimeout
                    + "\n    httpReadingTimeout -> " + httpReadingTimeout
                    + "\n    enableUTC -> " + ENABLE_UTC
                    + "\n    watchPackage -> " + watchPackage
                    + "\n    broadcastIntent -> " + broadcastIntent
                    + "\n    intentAction1 -> " + intentAction1
                    + "\n    intentAction2 -> " + intentAction2
                    + "\n    intentExtra1 -> " + intentExtra1
                    + "\n    intentExtra2 -> " + intentExtra2
                    + "\n    reversedPolicy1 -> " + reversedPolicy1
                    + "\n    reversedPolicy2 -> " + reversedPolicy2
                    + "\n");
        }
    }

    /**
     * Parse the xml file in InputStream
     * @param input inputstream of the xml file
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parsePolicys(InputStream input) throws XmlPullParserException, IOException {
        // A fresh parser per call, so each stream is read from its start.
        XmlPullParser parser = Xml.newPullParser();
        // The input encoding is fixed to UTF-8 rather than taken from characterEncode.
        parser.setInput(input, "UTF-8");

        // Walks events until END_DOCUMENT, and only START_TAG does work. Names match
        // case-sensitively at any nesting depth, so a recognised tag anywhere is applied and a
        // later duplicate overrides an earlier one.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("PolicyVersion".equals(parser.getName())) {
                        // nextText returns the element's text and leaves the parser on its
                        // END_TAG, which parser.next() at the loop's bottom steps past; an element
                        // with child tags makes nextText throw.
                        POLICY_VERSION = parser.nextText();
                    } else if ("EnableTracking".equals(parser.getName())) {
                        // Boolean.valueOf yields true only for "true" in any letter case; other
                        // text such as "1" or "yes" gives false.
                        enableTracking = Boolean.valueOf(parser.nextText());
                    } else if ("EnableDebugLogging".equals(parser.getName())) {
                        DEBUG = Boolean.valueOf(parser.nextText());
                    } else if ("EnableTrackDebug".equals(parser.getName())) {
                        TRACK_DEBUG_LOG = Boolean.valueOf(parser.nextText());
                    } else if ("EnableTrackInterError".equals(parser.getName())) {
                        TRACK_INTER_ERROR = Boolean.valueOf(parser.nextText());
                    } else if ("EnableTrackExterError".equals(parser.getName())) {
                        TRACK_EXTER_ERROR = Boolean.valueOf(parser.nextText());
                    } else if ("EnableTrackUncaughtError".equals(parser.getName())) {
                        TRACK_UNCAUGHT_ERROR = Boolean.valueOf(parser.nextText());
                    } else if ("FixedDataEndpoint".equals(parser.getName())) {
                        fixedDataEndpoint = parser.nextText();
                    } else if ("VariableDataEndpoint".equals(parser.getName())) {
                        variableDataEndpoint = parser.nextText();
                    } else if ("PolicyEndpoint".equals(parser.getName())) {
                        policyEndpoint = parser.nextText();
                    } else if ("RolloverLimitP0".equals(parser.getName())) {
                        // Long.valueOf throws NumberFormatException on text like " 25 " with
                        // surrounding whitespace, or "abc"; the exception leaves this method and
                        // is caught in loadPolicys.
                        RolloverLimitP0 = Long.valueOf(parser.nextText());
                    } else if ("RolloverLimitP1".equals(parser.getName())) {
                        RolloverLimitP1 = Long.valueOf(parser.nextText());
                    } else if ("RolloverLimitP2".equals(parser.getName())) {
                        RolloverLimitP2 = Long.valueOf(parser.nextText());
                    } else if ("BulkUploadLimitP0".equals(parser.getName())) {
                        bulkUploadLimitP0 = Long.valueOf(parser.nextText());
                    } else if ("BulkUploadLimitP1".equals(parser.getName())) {
                        bulkUploadLimitP1 = Long.valueOf(parser.nextText());
                    } else if ("BulkUploadLimitP2".equals(parser.getName())) {
                        bulkUploadLimitP2 = Long.valueOf(parser.nextText());
                    } else if ("CompressionRatio".equals(parser.getName())) {
                        compressionRatio = Double.valueOf(parser.nextText());
                    } else if ("IDSuperCorrection".equals(parser.getName())) {
                        idSuperCorrection = Boolean.valueOf(parser.nextText());
                    } else if ("AlarmWakeup".equals(parser.getName())) {
                        alarmWakeup = Boolean.valueOf(parser.nextText());
                    } else if ("FlushVariableInterval".equals(parser.getName())) {
                        flushVariableInterval = Long.valueOf(parser.nextText());
                    } else if ("FlushVariableSince".equals(parser.getName())) {
                        flushVariableSince = Long.valueOf(parser.nextText());
                    } else if ("FlushVariableUntil".equals(parser.getName())) {
                        flushVariableUntil = Long.valueOf(parser.nextText());
                    } else if ("FlushRepairSince".equals(parser.getName())) {
                        flushRepairSince = Long.valueOf(parser.nextText());
                    } else if ("FlushRepairUntil".equals(parser.getName())) {
                        flushRepairUntil = Long.valueOf(parser.nextText());
                    } else if ("FlushFixedSince".equals(parser.getName())) {
                        flushFixedSince = Long.valueOf(parser.nextText());
                    } else if ("FlushFixedUntil".equals(parser.getName())) {
                        flushFixedUntil = Long.valueOf(parser.nextText());
                    } else if ("LoadIntervalSince".equals(parser.getName())) {
                        loadIntervalSince = Long.valueOf(parser.nextText());
                    } else if ("LoadIntervalUntil".equals(parser.getName())) {
                        loadIntervalUntil = Long.valueOf(parser.nextText());
                    } else if ("EffectImmediately".equals(parser.getName())) {
                        effectImmediately = Boolean.valueOf(parser.nextText());
                    } else if ("FailRetrySince".equals(parser.getName())) {
                        failRetrySince = Long.valueOf(parser.nextText());
                    } else if ("FailRetryUntil".equals(parser.getName())) {
                        failRetryUntil = Long.valueOf(parser.nextText());
                    } else if ("FailRetryTimesLimit".equals(parser.getName())) {
                        failRetryTimesLimit = Integer.parseInt(parser.nextText());
                    } else if ("DataExpiration".equals(parser.getName())) {
                        dataExpiration = Long.valueOf(parser.nextText());
                    } else if ("SessionExpiredLimit".equals(parser.getName())) {
                        sessionExpiredLimit = Long.valueOf(parser.nextText());
                    } else if ("Encode".equals(parser.getName())) {
                        characterEncode = parser.nextText();
                    } else if ("TransmitPolicy".equals(parser.getName())) {
                        transmitPolicy = Integer.parseInt(parser.nextText());
                    } else if ("WaitOnlineTimesLimit".equals(parser.getName())) {
                        waitOnlineTimesLimit = Integer.parseInt(parser.nextText());
                    } else if ("WaitWifiTimesLimit".equals(parser.getName())) {
                        waitWifiTimesLimit = Integer.parseInt(parser.nextText());
                    } else if ("AliveReportInterval".equals(parser.getName())) {
                        aliveReportInterval = Long.valueOf(parser.nextText());
                    } else if ("HttpConnectTimeout".equals(parser.getName())) {
                        httpConnectTimeout = Integer.parseInt(parser.nextText());
                    } else if ("HttpReadingTimeout".equals(parser.getName())) {
                        httpReadingTimeout = Integer.parseInt(parser.nextText());
                    } else if ("EnableUTC".equals(parser.getName())) {
                        // Assigns the static flag, so this parse changes it for every instance.
                        ENABLE_UTC = Boolean.valueOf(parser.nextText());
                    } else if ("WatchPackage".equals(parser.getName())) {
                        watchPackage = Boolean.valueOf(parser.nextText());
                    } else if ("BroadcastIntent".equals(parser.getName())) {
                        broadcastIntent = Boolean.valueOf(parser.nextText());
                    } else if ("IntentAction1".equals(parser.getName())) {
                        intentAction1 = parser.nextText();
                    } else if ("IntentAction2".equals(parser.getName())) {
                        intentAction2 = parser.nextText();
                    } else if ("IntentExtra1".equals(parser.getName())) {
                        intentExtra1 = parser.nextText();
                    } else if ("IntentExtra2".equals(parser.getName())) {
                        intentExtra2 = parser.nextText();
                    } else if ("ReversedPolicy1".equals(parser.getName())) {
                        // Stored as the String text even though the field is typed Object.
                        reversedPolicy1 = parser.nextText();
                    } else if ("ReversedPolicy2".equals(parser.getName())) {
                        reversedPolicy2 = parser.nextText();
                    }
                    break;
                // End tags and all other events fall through to next(). End tags of recognised
                // elements never reach here, because nextText stops on them and next() steps past.
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * createTracker's result is null-checked. This method only enables the handler and never
     * disables it, so a later load with the flag false does not undo an earlier enable.
     */
    private void reportUncaughtException() {
        if (TRACK_UNCAUGHT_ERROR) {
            EventTracker tracker = EventTracker.createTracker(mContext);
            if (tracker != null) {
                tracker.enableUncaughtExceptionHandler();
            }
        }
    }

    /**
     * Does nothing unless BroadcastIntent was true in the loaded policy. The extras go under the
     * literal keys extra1 and extra2, with intentExtra1 and intentExtra2 as values, and are sent
     * through the shared static context.
     */
    public void broadcastCustomedIntents() {
        if (broadcastIntent) {
            Intent intent = new Intent();
            intent.setAction(intentAction1);
            intent.setAction(intentAction2);
            intent.putExtra("extra1", intentExtra1);
            intent.putExtra("extra2", intentExtra2);
            mContext.sendBroadcast(intent);
        }
    }

}
