package com.dt.idobox.body;

import android.content.Context;
import android.content.Intent;

import com.dt.idobox.analysis.AnalysisMgr;
import com.dt.idobox.global.IUtils;

/**
 * The wall's shared helpers: the double-tap guard and the count of openings from the resident
 * notification (its box entry starts the wall with jumpType 1).
 */
public class IBoxManager {

	public static boolean isFastDoubleClick() {
		return IUtils.isFastDoubleClick();
	}

	public static void statisticFromNotifiForBoxActivity(Intent intent, Context context) {
		// Only an opening from the notification's box entry (jumpType 1) is counted; a null intent
		// counts nothing.
		if (intent != null && intent.getIntExtra("jumpType", 0) == 1) {
			new AnalysisMgr(context.getPackageName() + "_notifcation_box_click", context).start();
		}
	}
}
