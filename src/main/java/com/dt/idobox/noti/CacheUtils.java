/*
 * Parses a bundled Chinese or English JSON asset into the notification's app config with Gson.
 */
package com.dt.idobox.noti;

import android.content.Context;

import com.dt.idobox.bean.NotificationAppConfigVO;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

/** The notification's default app config (assets), until the server's is saved. */
public class CacheUtils {

	public static NotificationAppConfigVO initAppConfigArray(Context context) {
		return read(context, "ido_app_config_zh.json");
	}

	public static NotificationAppConfigVO initAppConfigArrayEN(Context context) {
		return read(context, "ido_app_config_en.json");
	}

	/**
	 * Any exception, such as a missing asset or bad JSON, is logged, and an empty config with null
	 * data is returned instead.
	 */
	private static NotificationAppConfigVO read(Context context, String asset) {
		// Try-with-resources closes the reader, also when parsing throws.
		try (Reader in = new InputStreamReader(context.getAssets().open(asset), "UTF-8")) {
			return new Gson().fromJson(in, NotificationAppConfigVO.class);
		} catch (Exception e) {
			e.printStackTrace();
			return new NotificationAppConfigVO();
		}
	}
}
