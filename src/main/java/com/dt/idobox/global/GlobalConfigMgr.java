/*
 * Keeps the app's settings in one private SharedPreferences file, with a getter and a setter for
 * each key. Each getter returns a fixed default while its key has never been written, such as true
 * for the notification and NTBox switches or Constants values for tab titles and APK cache limits.
 * Each setter puts a single key and hands the editor to SharedPreferencesCompat.apply. A few
 * methods read through the static instance cached by initSharedPreferences, and the rest fetch the
 * file by name on each call. Android returns the same object for one name within a process, so
 * both routes see the same values.
 */
package com.dt.idobox.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lanvenor.autoupdater.cache.SharedPreferencesCompat;

/**
 * 全局配置
 */
public class GlobalConfigMgr {

    /**
     * Renaming this file would make every getter fall back to its default, because saved values
     * stay under the old name.
     */
    private static final String PREFS_FILE = "zenvivel_config";

    private static final String PREFS_KEY_IS_HAVE_NOTIFCATION = "is_have_notifcation";

    /**
     * Key for the second tab switch, which is read and written through the cached instance.
     */
    private static final String PREFS_KEY_TAB2_SWITCH  = "zenvivel_switch";

    private static final String PREFS_KEY_EVERYDAY_COUNT_TIME  = "everyday_count_time";

    private static final String PREFS_KEY_IS_CHANGE_TOOLBOX  = "toolbox_is_change";

    private static final String PREFS_KEY_IS_TOOLBOX_NEW_MSG  = "toolbox_new_msg";

    /**
     * Filled on first use; a race on the null check only fetches the same instance twice.
     */
    private static SharedPreferences sPrefs;
    /**
     * The context from the first call is the one used, and later calls ignore theirs.
     */
    private static SharedPreferences initSharedPreferences(Context context) {
        if (null == sPrefs) {
            sPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }
        return sPrefs;
    }

    /**
     * The tab titles keep Chinese and English names under separate keys, so setting one language
     * leaves the other at its stored value or its Constants default.
     */
    public static void setTab1TitleNameCN(Context context, String tab) {

        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString("app_title_name_cn", tab);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getTab1TitleNameCN(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Until a title is set, it comes from Constants.TAB_chTitle; the other three title getters
        // work the same way with their own Constants.
        return sp.getString("app_title_name_cn", Constants.TAB_chTitle);
    }
    public static void setTab1TitileNameEN(Context context, String tab) {

        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString("app_title_name_en", tab);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getTab1TitleNameEN(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString("app_title_name_en", Constants.TAB_enTitle);
    }


    public static void setTab2TitleNameCN(Context context, String tab) {
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString("app_title2_name_cn", tab);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getTab2TitleNameCN(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString("app_title2_name_cn", Constants.TAB_subChTitle);
    }

    public static void setTab2TitleNameEN(Context context, String tab) {
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString("app_title2_name_en", tab);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getTab2TitleNameEN(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString("app_title2_name_en", Constants.TAB_subEnTitle);
    }

    /**************************每天提交计算的时间******************************/
    public static void setEveryDaySubmitCountTime(Context context, long time) {
        // Stored as a raw long. The getter returns 0 until a time has been saved, so a reader can
        // tell "never stored" apart from any saved time above 0.
        Editor editor = initSharedPreferences(context).edit();
        editor.putLong(PREFS_KEY_EVERYDAY_COUNT_TIME, time);
        SharedPreferencesCompat.apply(editor);
    }

    public static long getEveryDaySubmitCountTime(Context context) {
        SharedPreferences sharedPreferences = initSharedPreferences(context);
        return sharedPreferences.getLong(PREFS_KEY_EVERYDAY_COUNT_TIME, 0);
    }

    /**************************通知栏开关******************************/
    public static boolean getHaveNotifcationSwitch(Context context) {
        // Defaults to true, so BootBroadCast starts NotifiService on matching broadcasts even
        // before any value is stored.
        return initSharedPreferences(context).getBoolean(PREFS_KEY_IS_HAVE_NOTIFCATION, true);
    }
    /**************************控制由市场进行开关******************************/
    public static void setMktDelaySDK(Context context, long delay){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("market_delay_toolbox", delay);
        SharedPreferencesCompat.apply(editor);
    }

    public static long getMktDelaySDK(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Returns 0 until a delay has been stored.
        return sp.getLong("market_delay_toolbox", 0);
    }
    /**
     * mkt设置的SDK的开关
     */
    public static void setSDKCloseByMtk(Context context, boolean isClose){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_sdkclose_market", isClose);
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean getSDKCloseByMtk(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // False until set, so the SDK counts as open by default.
        return sp.getBoolean("is_sdkclose_market", false);
    }

    /**************************缓存的apk文件夹大小******************************/

    public static void setCacheAPKDirSize(Context context, long size){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("cache_apk_dir_size", size);
        SharedPreferencesCompat.apply(editor);
    }

    public static long getCacheAPKDirSize(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Falls back to Constants.CACHEAPKSIZE until a size is stored; the cache time getter below
        // does the same with Constants.CACHEAPKTIME.
        return sp.getLong("cache_apk_dir_size", Constants.CACHEAPKSIZE);
    }


    /*******************************缓存apk的时间*****************************/

    public static void setCacheAPKTime(Context context, long time){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("cache_apk_time", time);
        SharedPreferencesCompat.apply(editor);
    }

    public static long getCacheAPKTime(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getLong("cache_apk_time", Constants.CACHEAPKTIME);
    }
    /**************************************评分**********************************/
    public static void setIsRank(Context context, boolean isrank){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_rank", isrank);
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean getIsRank(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // False until setIsRank stores true.
        return sp.getBoolean("is_rank", false);
    }
    /**********************************alert()间隔******************************/
    /**
     * 上一次彈出alert的時間
     */
    public static void setLastRankAlertTime(Context context, long lastTime){
        // The time is stored exactly as given, with no unit conversion here.
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("last_rank_alert", lastTime);
        SharedPreferencesCompat.apply(editor);
    }

    public static long getLastRankAlertTime(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A value of 0 means no alert time has been stored yet.
        return sp.getLong("last_rank_alert", 0);
    }
    /**********************************设置NTBOX开关******************************/

    public static void setSettingSwitchForNTBox(Context context, boolean open){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("setting_switch_NTBox", open);
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean getSettingSwitchForNTBox(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to true, so the NTBox switch reads as open until it is turned off.
        return sp.getBoolean("setting_switch_NTBox", true);
    }
    /**************************第二个页面开关******************************/
    public static boolean getTab2Switch(Context context) {
        // The false default keeps the second tab off until setTab2Switch stores true.
        return initSharedPreferences(context).getBoolean(PREFS_KEY_TAB2_SWITCH, false);
    }
    public static void setTab2Switch(Context context, boolean isShow){
        // Uses the cached instance, the same one getTab2Switch reads from.
        Editor editor = initSharedPreferences(context).edit();
        editor.putBoolean(PREFS_KEY_TAB2_SWITCH, isShow);
        SharedPreferencesCompat.apply(editor);
    }
    /***************************工具箱消息提醒******************************/
    public static void clickToolBox(Context context){
        // This method only ever writes false. Because isToolBoxNewMsg defaults to true, the
        // new-message flag reads true until the first click, and no method here sets it back.
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_KEY_IS_TOOLBOX_NEW_MSG, false);
        SharedPreferencesCompat.apply(editor);
    }
    public static boolean isToolBoxNewMsg(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(PREFS_KEY_IS_TOOLBOX_NEW_MSG, true);
    }
    /**************************工具箱是否换了*****************************/
    public static boolean isChangeToolBox(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(PREFS_KEY_IS_CHANGE_TOOLBOX, false);
    }
    public static void changeToolBox(Context context, boolean isChange){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Both lines fetch the same file; this editor carries the new value to apply.
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_KEY_IS_CHANGE_TOOLBOX, isChange);
        SharedPreferencesCompat.apply(editor);
        // A second editor with no changes is committed on the calling thread and adds no key of
        // its own.
        sharedPreferences.edit().commit();
    }
    /**************************记录intent URI*****************************/
    public static void setSettingIntentUri(Context context, String intentUri){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString("setting_intent_uri", intentUri);
        SharedPreferencesCompat.apply(editor);
    }
    public static String getSettingIntentUri(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Holds the URI string exactly as passed in; nothing here parses it.
        return sp.getString("setting_intent_uri", "");
    }
    /**************************记录常驻通知每天存活时长*****************************/
    public static void setStatisticNotifiAliveTime(Context context, long aliveTime){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("everyday_notification_alive_time", aliveTime);
        SharedPreferencesCompat.apply(editor);
    }
    public static long getStatisticNotifiAliveTime(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Returns 0 until a daily alive time has been stored.
        return sp.getLong("everyday_notification_alive_time", 0);
    }
    /**************************广告开关*****************************/
    public static void setKGgSwitch(Context context, String adsSwitch){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putString("ads_switch", adsSwitch);
        SharedPreferencesCompat.apply(editor);
    }

    public static String getKGgSwitch(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Kept as a string, not a boolean, and returned exactly as stored.
        return sp.getString("ads_switch","");
    }
    /**************************是否弹过权限*****************************/
    public static void setShownPermission(Context context){
        // This method only writes true and no method here clears it, so once set the getter
        // returns true from then on.
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("shown_permission_alert", true);
        SharedPreferencesCompat.apply(editor);
    }

    public static boolean getShownPermission(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean("shown_permission_alert",false);
    }
    /**************************计算器 振动 声音*****************************/
    public static void setShock(Context context, boolean open){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("calculatorshock", open);
        SharedPreferencesCompat.apply(editor);
    }
    public static void setSound(Context context, boolean open){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean("calculatorsound", open);
        SharedPreferencesCompat.apply(editor);
    }
    public static boolean getShock(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Vibration defaults to on and sound defaults to off until they are set.
        return sp.getBoolean("calculatorshock",true);
    }
    public static boolean getSound(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean("calculatorsound",false);
    }
    /**************************记录唤醒策略请求%提示更新通知时间******************************/
    public static long getWakeUpRequestNotifiTime(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Both wake-up times return 0 until stored, and the request and refresh times are kept
        // under separate keys.
        return sp.getLong("wakeupNotifi_requestTime",0);
    }
    public static void setWakeUpRequestNotifiTime(Context context, long requestNotifiTime){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("wakeupNotifi_requestTime", requestNotifiTime);
        SharedPreferencesCompat.apply(editor);
    }
    public static long getWakeUpRefreshNotifiTime(Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getLong("wakeupNotifi_refreshTime",0);
    }
    public static void setWakeUpRefreshNotifiTime(Context context, long refreshNotifiTime){
        Editor editor = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong("wakeupNotifi_refreshTime", refreshNotifiTime);
        SharedPreferencesCompat.apply(editor);
    }
}
