/*
 * Static helpers that store JSON objects as strings in one named preference file and parse them
 * back. Both helpers obtain the shared StoredPreferences, wait for its SharedPreferences, and skip
 * the key with a logged error if loading failed.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredPreferencesUtils {
    private static final SharedPreferencesLoader sPrefsLoader = new SharedPreferencesLoader();
    private static StoredPreferences preferences = null;
    private static final String LOGTAG = "DotAnalytics.PrefsUtils";

    /**
     * loadPreferences is called on every call, but the StoredPreferences is built only the first
     * time, keeping that call's context and Future; later calls return the same object.
     */
    public static StoredPreferences getPreferences(Context context) {
        final String storedPreferencesName = "com.lanvenor.analytics.DotAnalytics_storedPreferences";
        final Future<SharedPreferences> storedPreferences = sPrefsLoader.loadPreferences(context, storedPreferencesName, null);

        if (preferences == null) {
            preferences = new StoredPreferences(context, storedPreferences);
        }

        return preferences;
    }

    /**
     * Returns null when the preferences cannot be loaded, when the key is absent, or when the
     * stored text is not valid JSON.
     */
    public static JSONObject getAppInfo(Context context, String key) {
        SharedPreferences sharedPreferences = getPreferences(context).readPreferences();
        String appInfo = null;
        JSONObject obj = null;

        if (sharedPreferences == null) {
            InternalLog.logError(context, LOGTAG, key + " stored preferences is null!");
        } else {
            appInfo = sharedPreferences.getString(key, null);
            if (appInfo != null) {
                try {
                    obj = new JSONObject(appInfo);
                } catch (JSONException e) {
                    InternalLog.logError(context, LOGTAG, "Get " + key + " error", e);
                }
            }
        }

        return obj;
    }

    public static void putAppInfo(Context context, String key, JSONObject jsonObject) {
        SharedPreferences sharedPreferences = getPreferences(context).readPreferences();

        if (sharedPreferences == null) {
            InternalLog.logError(context, LOGTAG, key + " stored preferences is null!");
        } else {
            // Stored as the object's string form, which getAppInfo parses back.
            getPreferences(context).writePreferences(sharedPreferences, key, jsonObject.toString());
        }

        return;
    }
}
