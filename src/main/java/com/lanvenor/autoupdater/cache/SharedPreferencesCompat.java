/*
 * Writes pending SharedPreferences edits through Editor.apply when the platform's Editor has that
 * method, and through commit otherwise. The reflective lookups run once, in the static
 * initializer, and their results are cached in static fields that stay null when a method is
 * missing, so apply only has to check the field before invoking.
 */
package com.lanvenor.autoupdater.cache;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public final class SharedPreferencesCompat {
    private static Method applyMethod;
    private static Method getStringSetMethod;
    private static Method putStringSetMethod;

    static {
        try {
            applyMethod = Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            applyMethod = null;
        }
        try {
            getStringSetMethod = SharedPreferences.class.getMethod("getStringSet", String.class, Set.class);
            // Both string-set lookups share one try block, so if either method is missing both
            // fields end up null together.
            putStringSetMethod = Editor.class.getMethod("putStringSet", String.class, Set.class);
        } catch (NoSuchMethodException e) {
            getStringSetMethod = null;
            putStringSetMethod = null;
        }
    }

    public static void apply(Editor editor) {
        // Stays true unless the reflective apply call returns normally, so a missing method or a
        // swallowed IllegalAccessException or InvocationTargetException falls through to the
        // synchronous commit below.
        boolean commitNeeded = true;
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                commitNeeded = false;
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
        if (commitNeeded) {
            editor.commit();
        }
    }
}
