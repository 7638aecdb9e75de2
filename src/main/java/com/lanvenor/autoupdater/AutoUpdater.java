/*
 * Starts and steers an in-app update check. getInstance keeps one updater per application context,
 * and update launches a VersionCheckTask with this object as the default UpdateCheckListener. The
 * listener methods here turn a check outcome into a dialog or notification, a cached profile,
 * analytics events and calls on an UpdateResultCallback. The setters store mode, force,
 * pre-download and show-count settings in fields that are read when a newer version arrives. A
 * per-version counter in the "AutoUpdater" preferences decides when the notice appears off wifi,
 * and failed checks are logged, reported and handed to failedRetry.
 */
package com.lanvenor.autoupdater;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.lanvenor.autoupdater.cache.ActivityLifecycleTracker;
import com.lanvenor.autoupdater.cache.AnalyticsReporter;
import com.lanvenor.autoupdater.cache.SharedPreferencesCompat;
import com.lanvenor.autoupdater.checker.UpdateCheckListener;
import com.lanvenor.autoupdater.checker.UpdateResultCallback;
import com.lanvenor.autoupdater.checker.VersionCheckTask;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.notice.UpdateDialogActivity;
import com.lanvenor.autoupdater.utils.AppUtils;
import com.lanvenor.autoupdater.utils.IconUtils;
import com.lanvenor.autoupdater.utils.Logger;
import com.lanvenor.autoupdater.utils.ResourceLookup;
import com.lanvenor.autoupdater.utils.SizeFormatter;
import com.lanvenor.autoupdater.version.MarketResolver;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 更新器
 * <p/>
 * <p/> 本类用于启动更新流程
 * <p/>
 * 使用方法：
 * <p/>
 * AutoUpdater updater = AutoUpdater.getInstance(YourAppActivity.this, callback);
 * updater.update(YourAppActivity.this);
 * <p/>
 */
public class AutoUpdater implements UpdateResultCallback, UpdateCheckListener
{
    /**
     * 重试失败超时的最短时间，3分钟
     */
    private static final int RETRY_SINCE = 60 * 3 * 1000;

    /**
     * 重试失败超时的随机附加时间上限，10分钟
     */
    private static final int RETRY_UNTIL = 60 * 10 * 1000;

    /**
     * 重试失败的次数
     */
    private static final int RETRY_MAX = 0;

    /**
     * 缺省的显示更新请求次数
     */
    private static final int DEFAULT_COUNT_REQUIRED = 2;

    /**
     * One updater per application context. getInstance keys this map by getApplicationContext(),
     * so all activities of the same app share one instance and its settings.
     */
    private static final Map<Context, AutoUpdater> sInstances = new HashMap<>();

    /**
     * Sent to the dialog as FORCE_UPDATE; the notification path does not read it.
     */
    private boolean mForceUpdate;

    /**
     * Sent to DownloadManagerService when it is set, and to the dialog as PRE_DOWNLOAD.
     */
    private boolean mPreDownload;

    /**
     * Holds the application context, because only getInstance creates instances and it passes
     * getApplicationContext(). The constructor's Application cast depends on this.
     */
    private Context mContext;

    /**
     * Modulus that decides how often a non-wifi check shows the notice in
     * UPDATE_MODE_WIFI_PREFERED; see hasToShowNotice.
     */
    private int mShowCountRequired;

    /**
     * Holds one of the UPDATE_MODE_* values 1 to 3, which setUpdateMode enforces; defaults to
     * WIFI_PREFERED.
     */
    private int mUpdateMode;

    /**
     * Given to the lifecycle tracker and to AnalyticsReporter.bindActivity. It is fixed by the
     * first getInstance call for a context.
     */
    private AnalyticsCallback mAnalyticsCallback;

    public static final int UPDATE_MODE_WIFI_PREFERED = 1;

    public static final int UPDATE_MODE_WIFI_ONLY = 2;

    public static final int UPDATE_MODE_ALL_NETWORK = 3;

    /**
     * Preference key in the "KVP" file under which versionReady stores the string form of a newer
     * profile that was shown.
     */
    public static final String PROFILE_CACHE = "PROFILE_CACHE";

    /**
     * 版本检查结果的回调，缺省为本对象
     */
    UpdateCheckListener mCheckResultCallback;

    /**
     * Receives analytics events by id from the host app, with an optional map of string
     * parameters.
     */
    public interface AnalyticsCallback
    {
        void capture(Context context, String eventId);

        void capture(Context context, String eventId, Map<String, String> params);
    }

    private AutoUpdater(Context context, AnalyticsCallback callback)
    {
        mUpdateMode = UPDATE_MODE_WIFI_PREFERED;
        mForceUpdate = false;
        mPreDownload = false;
        mShowCountRequired = DEFAULT_COUNT_REQUIRED;
        mCheckResultCallback = this;
        mContext = context;
        mAnalyticsCallback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // The cast holds because mContext is an application context. The constructor runs once
            // per updater, so each updater registers exactly one tracker.
            Application application = (Application) mContext;
            application.registerActivityLifecycleCallbacks(
                    ActivityLifecycleTracker.create(mContext, mAnalyticsCallback));
        }
    }

    /**
     * Returns null for a null context. The callback takes effect only when the instance for this
     * application context is first created; later calls return the existing updater and ignore
     * their callback argument.
     */
    public static synchronized AutoUpdater getInstance(Context context, AnalyticsCallback callback)
    {
        if (context == null)
        {
            return null;
        }
        else
        {
            synchronized (sInstances)
            {
                Context appContext = context.getApplicationContext();
                AutoUpdater updater = sInstances.get(appContext);
                if (updater == null)
                {
                    updater = new AutoUpdater(appContext, callback);
                    sInstances.put(appContext, updater);
                }
                return updater;
            }
        }
    }

    /**
     * 检查更新
     *
     * @param activity
     *         更新检查发起的<code>Activity</code>对象
     */
    public void update(Activity activity)
    {
        // Uses this object as the result callback, and its UpdateResultCallback methods are empty,
        // so outcomes reach only logs, analytics and the UI. Resetting mRetryCnt starts a fresh
        // retry count for this check.
        AnalyticsReporter.bindActivity(activity, mAnalyticsCallback);
        mRetryCnt = 0;
        new VersionCheckTask(activity, mCheckResultCallback, this).execute();
    }

    /**
     * 检查更新，附加监控更新结果
     *
     * @param activity
     *         更新检查发起的<code>Activity</code>对象
     * @param callback
     *         更新结果的监控接口
     */
    public void update(Activity activity, UpdateResultCallback callback)
    {
        AnalyticsReporter.bindActivity(activity, mAnalyticsCallback);
        mRetryCnt = 0;
        // Same as update(Activity), but results go to the caller's callback, which is also the one
        // failedRetry notifies.
        new VersionCheckTask(activity, mCheckResultCallback, callback).execute();
    }


    /**
     * 设置更新模式
     *
     * @param mode
     *         更新模式
     *         UPDATE_MODE_WIFI_PREFERED: UI的显示通知的优先级最高，wifi下立刻显示，其他情况下，根据设定周期显示
     *         UPDATE_MODE_WIFI_ONLY: 所有模式下都不显示任何更新，只在WIFI环境下显示更新
     *         UPDATE_MODE_ALL_NETWORK: 没有网络区别，立刻显示更新
     */
    public void setUpdateMode(int mode)
    {
        // Accepts only 1 to 3; for example, 0 or 4 throws.
        if (mode <= 0 || mode > UPDATE_MODE_ALL_NETWORK)
        {
            throw new IllegalArgumentException("Invalid mode!");
        }

        mUpdateMode = mode;
    }

    /**
     * 设置是否强制更新
     *
     * @param force
     *         强制升级
     */
    public void setForceUpdate(boolean force)
    {
        mForceUpdate = force;
    }

    /**
     * 设置是否预下载
     *
     * @param preDownload
     *         预下载
     */
    public void setPreDownload(final boolean preDownload)
    {
        // Each call reports the new state and starts DownloadManagerService with PRE_DOWNLOAD,
        // even when the value has not changed.
        mPreDownload = preDownload;

        AnalyticsReporter.report(mContext, "PreDownload", new HashMap<String, String>() {{
            put("state", String.valueOf(preDownload));
        }});

        Intent intent = new Intent(mContext, DownloadManagerService.class);
        intent.putExtra("PRE_DOWNLOAD", mPreDownload);

        mContext.startService(intent);
    }

    /**
     * 设置通知出现的次数要求
     *
     * @param count
     *         次数
     */
    public void setShowCountRequired(int count)
    {
        // The value is used as a modulus. Setting 0 makes hasToShowNotice throw
        // ArithmeticException on a non-wifi check in WIFI_PREFERED mode once the stored count is
        // nonzero.
        mShowCountRequired = count;
    }

    /**
     * Returns a value in [0, max); max must be positive or nextInt throws. Each call builds a new
     * Random seeded with the current millisecond.
     */
    private int genRandom(int max)
    {
        long now = System.currentTimeMillis();
        Random random = new Random(now);
        return random.nextInt(max);
    }

    /**
     * Counts the delayed re-checks launched for the current update call. Both update overloads
     * reset it, and the scheduled Runnable increments it.
     */
    int mRetryCnt = 0;

    private void failedRetry(final Activity activity, int error, final UpdateResultCallback callback)
    {
        // With RETRY_MAX at 0 and mRetryCnt starting at 0, this condition is met on every call.
        // The callback therefore gets returnError at once and nothing is rescheduled.
        if (mRetryCnt >= RETRY_MAX)
        {
            Logger.info("AutoUpdater", "Retry count reach max, do it next startup.");
            callback.returnError(error);
            return;
        }

        // 版本信息格式错误或网络离线时不重试
        switch (error)
        {
            // For these two statuses the method returns without scheduling a retry and without
            // notifying the callback.
            case 257:
            case 259:
            {
                return;
            }
        }

        // The delay is 180000 ms plus a random 0 to 599999 ms, so 3 to just under 13 minutes. For
        // example, a random value of 120000 gives 300000 ms, or 5 minutes.
        int delay = RETRY_SINCE + genRandom(RETRY_UNTIL);

        Logger.info("AutoUpdater", "Pull version info failed, try again in " + delay + "ms");

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and the delayed re-check runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // The re-check reuses the same activity and callback. The counter is raised after
                // launching, so the next failedRetry call sees one more attempt.
                new VersionCheckTask(activity, mCheckResultCallback, callback).execute();
                mRetryCnt++;
            }
        }, delay);
    }

    @Override public void versionReady(Activity activity, VersionProfile profile, UpdateResultCallback callback)
    {
        // Only a remote versionCode strictly greater than the installed one counts as an update.
        // An equal or lower code ends in returnUpToDate.
        if (profile.versionCode() - AppUtils.getVersionCode(activity) > 0)
        {
            // hasToShowNotice runs first and increments the per-version counter on every path.
            // Checks are therefore counted even when the user has set the DontShow flag for this
            // version.
            if (hasToShowNotice(activity, profile.versionCode()) &&
                    !hasUserTappedToNotShowNoticeAgain(activity, profile.versionCode()))
            {
                // profile.notification() selects a system notification instead of the dialog
                // activity.
                if (profile.notification())
                {
                    showNotification(activity, profile);
                }
                else
                {
                    showDialog(activity, profile);
                }
                Context context = activity.getApplicationContext();
                SharedPreferences preferences = context.getSharedPreferences("KVP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                String value = profile.toString();
                // The profile string is cached only when the notice is actually shown.
                SharedPreferencesCompat.apply(editor.putString(PROFILE_CACHE, value));
                Logger.info("AutoUpdater", "Found new version.");
                AnalyticsReporter.report(activity.getApplicationContext(), "NewVersionFounded", null);
                AnalyticsReporter.report(activity.getApplicationContext(), "NewVersionFoundedEx",
                        new HashMap<String, String>()
                        {{
                            put("versionCode", String.valueOf(profile.versionCode()));
                            put("versionName", profile.versionName());
                        }});
                // The callback gets foundUpdateAndShowIt only after the notice has started and
                // both events have been reported.
                callback.foundUpdateAndShowIt(profile);
            }
            else
            {
                // Reached when the show-count rule says no or the user opted out of this version.
                callback.foundUpdateAndDontShowIt(profile);
            }
        }
        else
        {
            Logger.info("AutoUpdater", "Current version is up to date.");
            AnalyticsReporter.report(activity.getApplicationContext(), "NoVersionFounded", null);
            callback.returnUpToDate();
        }
    }

    /**
     * Uses the same log, event and callback as the up-to-date branch of versionReady.
     */
    @Override public void versionUpToDate(Activity activity, UpdateResultCallback callback)
    {
        Logger.info("AutoUpdater", "Current version is up to date.");
        AnalyticsReporter.report(activity.getApplicationContext(), "NoVersionFounded", null);
        callback.returnUpToDate();
    }

    @Override public void unpublished(Activity activity, UpdateResultCallback callback)
    {
        Logger.info("AutoUpdater", "No version published for current channel: "
                + AppUtils.getChannel(activity));
        AnalyticsReporter.report(activity.getApplicationContext(), "NoVersionPublished", null);
        callback.returnUnpublished();
    }

    /**
     * Logs each status. Every status except 259 (offline) is also reported as UpdateCheckError
     * plus UpdateCheckErrorEx with a cause, and unknown statuses get UNKNOWN_ERROR. All statuses
     * then go to failedRetry.
     */
    @Override public void error(Activity activity, int status, UpdateResultCallback callback)
    {
        switch (status)
        {
            case 257:
            {
                Logger.error("AutoUpdater", "The format of version info is invalid.");
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckError", null);
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckErrorEx",
                        new HashMap<String, String>()
                        {{
                            put("ErrorCause", "JSON_EXCEPTION");
                        }});
                break;
            }

            case 258:
            {
                Logger.error("AutoUpdater", "IO error on pulling version info.");
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckError", null);
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckErrorEx",
                        new HashMap<String, String>()
                        {{
                            put("ErrorCause", "IO_EXCEPTION");
                        }});
                break;
            }

            case 259:
            {
                Logger.error("AutoUpdater", "Network is offline.");
                break;
            }

            case 260:
            {
                Logger.error("AutoUpdater", "Server error on pulling version info.");
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckError", null);
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckErrorEx",
                        new HashMap<String, String>()
                        {{
                            put("ErrorCause", "SERVER_ERROR");
                        }});
                break;
            }

            case 261:
            {
                Logger.error("AutoUpdater", "Network error on pulling version info.");
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckError", null);
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckErrorEx",
                        new HashMap<String, String>()
                        {{
                            put("ErrorCause", "NETWORK_ERROR");
                        }});
                break;
            }

            default:
            {
                Logger.info("AutoUpdater", "Unknown error(" + status + ") on pulling version info.");
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckError", null);
                AnalyticsReporter.report(activity.getApplicationContext(), "UpdateCheckErrorEx",
                        new HashMap<String, String>()
                        {{
                            put("ErrorCause", "UNKNOWN_ERROR");
                        }});
                break;
            }
        }

        failedRetry(activity, status, callback);
    }

    /**
     * These empty handlers receive results when update(Activity) uses this object as its result
     * callback, so those results are dropped.
     */
    @Override public void foundUpdateAndShowIt(VersionProfile profile)
    {

    }

    @Override public void foundUpdateAndDontShowIt(VersionProfile profile)
    {

    }

    @Override public void returnUpToDate()
    {

    }

    @Override public void returnUnpublished()
    {

    }

    @Override public void returnError(int error)
    {

    }

    /**
     * Reads the DontShow<versionCode> flag from the "AutoUpdater" preferences. An absent flag
     * means false, so the notice stays allowed.
     */
    private boolean hasUserTappedToNotShowNoticeAgain(Context appContext, int versionCode)
    {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("DontShow" + versionCode, false);
    }

    private boolean hasToShowNotice(Context appContext, int versionCode)
    {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE);
        // Number of earlier checks that saw this version, stored under CheckMade<versionCode>. It
        // starts at 0, so each new version gets a fresh count.
        int requestsMade = sharedPrefs.getInt("CheckMade" + versionCode, 0);
        boolean showNow = false;

        // All-network mode and a connected wifi network show the notice at once. Every branch
        // stores requestsMade + 1, so this check is counted whatever the result.
        if (mUpdateMode == UPDATE_MODE_ALL_NETWORK)
        {
            showNow = true;
            saveNumberOfChecksForUpdatedVersion(appContext, versionCode, requestsMade + 1);
        }
        else
        {
            //检查是否是WIFI网络
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network (offline) counts as not wifi.
            boolean isWifi = networkInfo != null && (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) && networkInfo.isConnected();
            if (isWifi)
            {
                showNow = true;
                saveNumberOfChecksForUpdatedVersion(appContext, versionCode, requestsMade + 1);
            }
            else
            {
                // With mShowCountRequired at 2 on a non-wifi network, stored counts 0 and 1 hide
                // the notice, 2 shows it, 3 hides it and 4 shows it: every second check from the
                // third on. UPDATE_MODE_WIFI_ONLY never shows the notice off wifi.
                if (mUpdateMode == UPDATE_MODE_WIFI_PREFERED)
                {
                    //显示通知的决策逻辑， 条件是<周期>对应的已经产生的请求次数
                    if (requestsMade != 0 && (requestsMade % mShowCountRequired) == 0)
                    {
                        //该请求符合条件，显示通知
                        saveNumberOfChecksForUpdatedVersion(appContext, versionCode, requestsMade + 1);
                        showNow = true;
                    }
                    else
                    {
                        //请求递增，但是数量不满阈值，无需显示
                        saveNumberOfChecksForUpdatedVersion(appContext, versionCode, requestsMade + 1);
                        showNow = false;
                    }
                }
                else
                {
                    saveNumberOfChecksForUpdatedVersion(appContext, versionCode, requestsMade + 1);
                    showNow = false;
                }
            }
        }
        return showNow;
    }

    private void saveNumberOfChecksForUpdatedVersion(Context appContext, int versionCode, int requestsMade)
    {
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("CheckMade" + versionCode, requestsMade);
        // commit writes synchronously, so the next hasToShowNotice read sees the new count.
        editor.commit();
    }

    private void showDialog(Activity activity, VersionProfile profile)
    {
        Intent intent = new Intent(activity, UpdateDialogActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The profile travels as its string form, together with the current force and pre-download
        // settings.
        intent.putExtra("VERSION_PROFILE", profile.toString());
        intent.putExtra("FORCE_UPDATE", mForceUpdate);
        intent.putExtra("PRE_DOWNLOAD", mPreDownload);
        activity.startActivity(intent);
    }

    private void showNotification(Context context, VersionProfile profile)
    {
        ResolveInfo marketInfo = null;
        List<String> marketNameArray = profile.marketArray();

        // Picks the first installed market in the profile's order; once one matches, later entries
        // are ignored.
        for (String name : marketNameArray)
        {
            if (AppUtils.isAppInstalled(context, name))
            {
                marketInfo = MarketResolver.resolve(context, name);
                break;
            }
        }

        PendingIntent pendingIntent;
        // Downloads directly when the profile disables market relay or no listed market is
        // installed. The pending intent asks DownloadManagerService to ADD_TASK with the URL and
        // the breakpoint flag.
        if (!profile.marketRelay() || (null == marketInfo))
        {
            String downloadUrl = profile.downloadUrl();
            boolean bpSupport = profile.breakpointSupport();
            Intent intent = new Intent(context, DownloadManagerService.class);
            intent.setAction("ADD_TASK");
            intent.putExtra("BreakPointSupport", bpSupport);
            intent.putExtra("DownloadUrl", downloadUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With FLAG_UPDATE_CURRENT and request code 0, a later notification's pending intent
            // replaces the extras of an earlier one.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(marketInfo.activityInfo.packageName, marketInfo.activityInfo.name);
            if (marketInfo.activityInfo.packageName.equals("com.oppo.market"))
            {
                intent.setData(Uri.parse("oppomarket://details?packagename=" + context.getPackageName()));
            }
            else
            {
                intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            }
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 1);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Fills updateMessage with four arguments: an empty string, the formatted version line,
        // the formatted size line and another empty string.
        builder.setTicker(context.getString(ResourceLookup.getStringId(context, "updateTitle")))
                .setSmallIcon(context.getApplicationInfo().icon)
                .setLargeIcon(IconUtils.loadLargeIcon(context, context.getApplicationInfo().icon))
                .setContentTitle(context.getString(ResourceLookup.getStringId(context, "updateTitle")))
                .setContentText(context.getResources().getString(ResourceLookup.getStringId(context, "updateMessage"), "",
                context.getResources().getString(ResourceLookup.getStringId(context, "versionDownloadable"), profile.versionName()),
                context.getResources().getString(ResourceLookup.getStringId(context, "sizeDownloadable"), SizeFormatter.format(profile.packageSize())), ""))
                .setSubText(context.getResources().getString(ResourceLookup.getStringId(context, "releaseNotes"), profile.releaseNotes()))
                .setContentIntent(pendingIntent).build();
        // The notification that is posted comes from this second build(); the one built at the end
        // of the chain above is discarded.
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_SHOW_LIGHTS;
        // Posted with id 0, so a new update notification replaces an earlier one with the same id
        // from this app.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
    }
}
