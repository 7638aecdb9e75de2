package com.dt.idobox.analysis;

import android.content.Context;
import android.content.SharedPreferences;

import com.dt.idobox.utils.TimeUtil;
import com.zenvivel.umlibrary.UMPostUtils;

/**
 * Sends one of the box's events to the analytics (UMPostUtils) on its own thread. Type 1 is a
 * daily unique: sent at most once a calendar day.
 */
public class AnalysisMgr extends Thread {
	private static final int TYPE_PV = 0;
	public static final int TYPE_UV = 1;
	private static final String PREFS_FILE = "ido_analysis";

	private final String mEvent;
	private final Context mContext;
	private final int mType;

	public AnalysisMgr(String event, Context context) {
		this(event, context, TYPE_PV);
	}

	public AnalysisMgr(String event, Context context, int type) {
		mEvent = event;
		// The application context, so the thread holds no activity.
		mContext = context.getApplicationContext();
		mType = type;
	}

	@Override
	public void run() {
		if (mType == TYPE_UV) {
			SharedPreferences sp = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			// Stored in seconds; checkSameDay gets both values in that unit.
			long now = System.currentTimeMillis() / 1000;
			// Class lock, so two threads for the same event can't both pass the check and send it
			// twice.
			synchronized (AnalysisMgr.class) {
				if (sp.contains(mEvent) && TimeUtil.checkSameDay(sp.getLong(mEvent, 0), now)) {
					return;
				}
				// commit, not apply, so the day's mark is on disk before the event goes out.
				sp.edit().putLong(mEvent, now).commit();
			}
		}
		UMPostUtils.INSTANCE.onEvent(mContext, mEvent);
	}
}
