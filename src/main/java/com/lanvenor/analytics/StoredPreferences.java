/*
 * Wraps a SharedPreferences that is loaded asynchronously. Reads block on the Future until loading
 * finishes, and each write helper stores one string, long or boolean under a key and commits it
 * synchronously. Callers read first, then pass the returned SharedPreferences back into a write
 * method.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StoredPreferences {

    private Context mContext;
    private static final String LOGTAG = "DotAnalytics.Identity";

    /**
     * Supplied by the caller; every read waits on its get().
     */
    private final Future<SharedPreferences> mLoadStoredPreferences;

    public StoredPreferences (Context context, Future<SharedPreferences> storedPreferences) {
        mContext = context;
        mLoadStoredPreferences = storedPreferences;
    }

    /**
     * Returns null when loading failed or the wait was interrupted; callers must check for it. The
     * interrupt flag is restored.
     */
    public SharedPreferences readPreferences() {
        SharedPreferences storedPreferences = null;

        try {
            storedPreferences = mLoadStoredPreferences.get();
        } catch (final ExecutionException e) {
            InternalLog.logError(mContext, LOGTAG, "Cannot read distinct ids from sharedPreferences.", e);
        } catch (final InterruptedException e) {
            InternalLog.logError(mContext, LOGTAG, "Cannot read distinct ids from sharedPreferences.", e);
            Thread.currentThread().interrupt();
        }

        return storedPreferences;
    }

    /**
     * Each overload makes one edit and commits it, so writing several keys costs one disk write
     * per key.
     */
    public void writePreferences(SharedPreferences sharedPreferences, String id, String distinctId) {
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString(id, distinctId);
        writeEdits(prefsEditor);
    }

    public void writePreferences(SharedPreferences sharedPreferences, String id, Long expire) {
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putLong(id, expire);
        writeEdits(prefsEditor);
    }

    public void writePreferences(SharedPreferences sharedPreferences, String id, boolean status) {
        final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putBoolean(id, status);
        writeEdits(prefsEditor);
    }

    /**
     * commit writes to disk on the calling thread and returns whether it succeeded; that result is
     * not used here.
     */
    private void writeEdits(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
