/*
 * Stores and retrieves JSON objects as strings under caller-chosen keys in one fixed preferences
 * file. Both methods go through a lazily created, shared StoredPreferences wrapper from the
 * com.lanvenor.analytics package.
 */
package com.lanvenor.analyticsone;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvenor.analytics.InternalLog;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredPreferencesUtils {

    private static final SharedPreferencesLoader sPrefsLoader = new SharedPreferencesLoader();
    /**
     * Created on the first getPreferences call and reused by every call after it.
     */
    private static com.lanvenor.analytics.StoredPreferences preferences = null;

    private static final String LOGTAG = "AnalyticsOne.PrefsUtils";

    /**
     * Each call asks sPrefsLoader for a Future of the fixed file, but only the first is wrapped;
     * later calls return the cached wrapper whatever context they pass.
     */
    public static com.lanvenor.analytics.StoredPreferences getPreferences(Context context) {
        final Future<SharedPreferences> storedPreferences = sPrefsLoader.loadPreferences(context, "com.lanvenor.analyticsone.AnalyticsOne_storedPreferences", null);
        if (preferences == null) {
            preferences = new com.lanvenor.analytics.StoredPreferences(context, storedPreferences);
        }
        return preferences;
    }

    /**
     * Returns null in three cases: the preferences could not be read, the key is absent, or the
     * stored string is not valid JSON. For example, a stored value of "abc" logs a JSONException
     * and yields null.
     */
    public static JSONObject getAppInfo(Context context, String key) {
        JSONObject jsonObject = null;
        SharedPreferences sharedPreferences = getPreferences(context).readPreferences();
        if (sharedPreferences == null) {
            InternalLog.logError(context, LOGTAG, key + " stored preferences is null!");
        } else {
            String appInfoStr = sharedPreferences.getString(key, null);
            if (appInfoStr != null) {
                try {
                    jsonObject = new JSONObject(appInfoStr);
                } catch (JSONException e) {
                    InternalLog.logError(context, LOGTAG, "Get " + key + " error", e);
                }
            }
        }

        return jsonObject;
    }

    /**
     * Serializes appInfoJson with toString and overwrites any value under key; if the preferences
     * cannot be read it only logs. appInfoJson must not be null.
     */
    public static void putAppInfo(Context context, String key, JSONObject appInfoJson) {
        SharedPreferences sharedPreferences = getPreferences(context).readPreferences();
        if (sharedPreferences == null) {
            InternalLog.logError(context, LOGTAG, key + " stored preferences is null!");
        } else {
            getPreferences(context).writePreferences(sharedPreferences, key, appInfoJson.toString());
        }
    }
}
