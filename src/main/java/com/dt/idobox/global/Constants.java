package com.dt.idobox.global;

import com.cybeno.flashlight.BuildConfig;

/**
 * The box's settings and shared state. The folders are set by IUtils.initDIR, SERVER by
 * IUtils.initBoxServerUrlVersion, the screen size by IUtils.initScreenSize.
 */
public class Constants {
	/**
	 * Null until IUtils.initDIR runs; a path built from them before that starts with "null".
	 */
	public static String BASEDIR;
	public static String IBOXDIR;
	public static String ICONDIR;
	public static String DOWNDIR;
	public static String DATADIR;
	public static String SERVER;
	public static String UMENGCHANNEL = "";

	public static String TAB_chTitle = "精品推荐";
	public static String TAB_enTitle = "Featured";
	public static String TAB_subChTitle = "装机必备";
	public static String TAB_subEnTitle = "Must-have";

	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	/** this app's place in the box apps sharing IBOX/iboxapps; 1 shows the shared notification */
	public static int POSTION;

	/** the download folder is cleared past this size (bytes) of files older than CACHEAPKTIME (seconds) */
	public static long CACHEAPKSIZE = 100L * 1024 * 1024;
	/**
	 * 7 × 24 × 3600 = 604800 seconds. CACHEAPKSIZE is 100 × 1024 × 1024 = 104857600 bytes.
	 */
	public static long CACHEAPKTIME = 7L * 24 * 3600;

	public static boolean isFirstInitDownDir = false;
	public static boolean isShowTabSecond = false;
	public static boolean isSettingSwitchInNotifcationToolBox = true;

	/**
	 * Set per build from BuildConfig, unlike the fixed flags around it.
	 */
	public static final int BoxVCode = BuildConfig.BoxVCode;
	public static final boolean isGPVersion = false;
	public static final boolean isTestServer = false;
	public static final boolean isHaveNotification = true;
	public static final boolean isHaveWeekDayNotifi = BuildConfig.isHaveWeekDayNotifi;
	public static final boolean isShowFbBtn = true;

	/**
	 * A receiver must register this exact string to hear the update.
	 */
	public static final String UPDATE_NOTIFCATION_RECEVIER = "com.dt.idobox.action.UPDATE_NOTIFCATION";
	public static final String serial_switch = "notification_switch";
	public static final String serial_setting_order_replace_downapp_config = "setting_order_replace_downapp_config";
}
