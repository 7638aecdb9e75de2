/*
 * Wraps a SharedPreferences that is loaded behind a Future, handing it out on demand and writing
 * single string, long or boolean values to it.
 */
package com.lanvenor.analyticsone;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvenor.analytics.InternalLog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StoredPreferences {

    private static final String LOGTAG = "AnalyticsOne.Identity";
    private Context mContext;
    /**
     * Supplied by the caller; get() blocks until loading has finished.
     */
    private final Future<SharedPreferences> mLoadStoredPreferences;

    public StoredPreferences(Context context, Future<SharedPreferences> storedPreferences) {
        mContext = context;
        mLoadStoredPreferences = storedPreferences;
    }

    /**
     * Blocks the calling thread until the preferences are loaded; if loading failed or the wait is
     * interrupted, the error is logged and null is returned, so callers must check the result
     * before writing.
     */
    public SharedPreferences readPreferences() {
        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = mLoadStoredPreferences.get();
        } catch (final ExecutionException e) {
            InternalLog.logError(mContext, LOGTAG, "Cannot read distinct ids from sharedPreferences.", e);
        } catch (final InterruptedException e) {
            InternalLog.logError(mContext, LOGTAG, "Cannot read distinct ids from sharedPreferences.", e);
        }
        return sharedPreferences;
    }

    /**
     * Each call opens its own editor and commits one key, so several values are written in
     * separate commits; sharedPreferences must not be null.
     */
    public void writePreferences(SharedPreferences sharedPreferences, String key, String value) {
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString(key, value);
        writeEdits(prefsEditor);
    }

    /**
     * putLong unboxes the value, so a null Long throws NullPointerException.
     */
    public void writePreferences(SharedPreferences sharedPreferences, String key, Long value) {
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putLong(key, value);
        writeEdits(prefsEditor);
    }

    public void writePreferences(SharedPreferences sharedPreferences, String key, boolean value) {
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(key, value);
        writeEdits(prefsEditor);
    }

    /**
     * commit writes synchronously and returns whether it succeeded; that result is ignored here.
     */
    private void writeEdits(SharedPreferences.Editor prefsEditor) {
        prefsEditor.commit();
    }


}
