package com.lanvenor.analytics.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the JSON objects kept in the stored preferences; a missing object or key gives
 * the default.
 */
public class JSONUtils {

    public static String getStrFromJson(JSONObject json, String key) {
        // The null fallback makes a missing key give null, not "".
        return json == null ? null : json.optString(key, null);
    }

    public static int getIntFromJson(JSONObject json, String key, int def) {
        return json == null ? def : json.optInt(key, def);
    }

    public static long getLongFromJson(JSONObject json, String key, long def) {
        return json == null ? def : json.optLong(key, def);
    }

    public static boolean getBoolFromJson(JSONObject json, String key, boolean def) {
        return json == null ? def : json.optBoolean(key, def);
    }

    /**
     * Puts the value into json, or into a new object when json is null, and returns that object.
     */
    public static JSONObject putValToJson(JSONObject json, String key, Object value) {
        // A null json gets a new object, so callers must keep the return value.
        JSONObject ret = (json == null) ? new JSONObject() : json;
        try {
            ret.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String json2Str(JSONObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * keysAndValues alternate key, value; only non-empty values are put.
     */
    public static void fillJSONIfValuesNotEmpty(JSONObject json, String... keysAndValues) {
        // i + 1 < length drops a trailing key that has no value. With 3 arguments, only the first
        // pair is put.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            String value = keysAndValues[i + 1];
            // A null or empty value leaves any existing entry under that key untouched.
            if (value != null && value.length() > 0) {
                putValToJson(json, keysAndValues[i], value);
            }
        }
    }
}
