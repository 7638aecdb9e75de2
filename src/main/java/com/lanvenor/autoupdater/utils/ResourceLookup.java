package com.lanvenor.autoupdater.utils;

import android.content.Context;

/** The updater's resources are looked up by name in the app's package. */
public class ResourceLookup {

    public static int getViewId(Context context, String name) {
        // 0 when the package has no id of that name.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        // 0 when the package has no string of that name.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
