/*
 * Turns a resource name and type into its id at run time, e.g. name "main" with type "layout"
 * gives the id of R.layout.main.
 */
package com.dt.idobox.utils;

import android.content.Context;

/** Resource ids looked up by name in the app's package (0 when there is none). */
public class LayoutResIDUtils {

	public static int getLayoutResIDByName(Context context, String name) {
		return getResIDByName(context, name, "layout");
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResIDByName(context, name, "id");
	}

	public static int getStringResIDByName(Context context, String name) {
		return getResIDByName(context, name, "string");
	}

	public static int getDrawableResIDByName(Context context, String name) {
		return getResIDByName(context, name, "drawable");
	}

	/**
	 * Each public method passes its fixed type here; getIdentifier searches the resource table by
	 * name, which is slower than reading an R field directly.
	 */
	private static int getResIDByName(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
