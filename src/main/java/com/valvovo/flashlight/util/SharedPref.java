/*
 * Gives the whole process one shared handle on a private SharedPreferences file named "config",
 * created lazily with double-checked locking on the class. Each typed put method writes through
 * one shared Editor and calls apply right away, so the change is saved asynchronously. Each typed
 * get method reads the same file and returns the caller's default when the key is absent.
 */
package com.valvovo.flashlight.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p/>
 * 缓存
 */
public class SharedPref implements ICache {
    static final String SP_NAME = "config";
    private static SharedPref instance;
    private static SharedPreferences sharedPreferences;
    /**
     * The editor is static and shared by every call; because each write applies at once, no edits
     * are left pending between calls.
     */
    private static SharedPreferences.Editor editor;

    private SharedPref(Context ctx) {
        sharedPreferences = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static SharedPref getInstance(Context ctx) {
        if (instance == null) {
            synchronized (SharedPref.class) {
                if (instance == null) {
                    // The application context is stored, so the singleton does not keep the
                    // possibly short-lived context it was first called with.
                    instance = new SharedPref(ctx.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void put(String key, Object value) {

    }


    @Override
    public Object get(String key) {
        return null;
    }

    @Override
    public void remove(String key) {
        editor.remove(key);
        editor.apply();
    }

    @Override
    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    @Override
    public void clear() {
        // Clearing and applying in one chain removes every key in the "config" file.
        editor.clear().apply();
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key, int def) {
        return sharedPreferences.getInt(key, def);
    }

    /**
     * The Long is unboxed when passed to putLong, so a null value throws a NullPointerException.
     */
    public void putLong(String key, Long value) {
        editor.putLong(key, value);
        editor.apply();
    }

    public long getLong(String key, long def) {
        return sharedPreferences.getLong(key, def);
    }

    /**
     * As with putLong, a null Boolean throws a NullPointerException when it is unboxed.
     */
    public void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return sharedPreferences.getBoolean(key, def);
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public String getString(String key, String def) {
        return sharedPreferences.getString(key, def);
    }
}
