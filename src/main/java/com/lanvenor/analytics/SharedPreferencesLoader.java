/*
 * Opens a named private SharedPreferences file on a background thread and hands it back through a
 * Future and an optional listener.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads SharedPreferences off the caller's thread; readers wait on the returned Future.
 */
class SharedPreferencesLoader {

    public interface OnPrefsLoadedListener {
        void onPrefsLoaded(SharedPreferences prefs);
    }

    /**
     * One thread, so loads run one at a time in the order they were submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public Future<SharedPreferences> loadPreferences(final Context context, final String name,
                                                     final OnPrefsLoadedListener listener) {
        return mExecutor.submit(new Callable<SharedPreferences>() {
            @Override
            public SharedPreferences call() {
                SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                if (listener != null) {
                    // Runs on the loader thread before the Future completes, so the listener sees
                    // the prefs before any get() returns them.
                    listener.onPrefsLoaded(prefs);
                }
                return prefs;
            }
        });
    }
}
