/*
 * Builds and posts an ongoing notification whose custom layout shows seven days, from three days
 * back to three days ahead, with today highlighted. Tapping it opens ZhwnlActivity. All state is
 * static: showWeekDayNoti rebuilds the shared remoteView, fills it through setDateTime and
 * setOnclick, and posts it under an id fixed on first display, so later calls replace the same
 * entry. isShowLogic combines a local switch with global Constants to decide between showing and
 * cancelling, and closeWeekDay and cancelWeekDay use the manager captured by an earlier
 * showWeekDayNoti call.
 */
package com.dt.idobox.weekday;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dt.idobox.R;
import com.dt.idobox.global.Constants;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.utils.CalendarUtils;
import com.dt.idobox.utils.PackageUtils;

import java.util.Date;

public class IWDNotification extends AppWidgetProvider {
    public static NotificationManager mWeekDayNotiManager;

    /**
     * Recreated on every showWeekDayNoti call; setDateTime and setOnclick write into it, so they
     * must run only after it is created.
     */
    private static RemoteViews remoteView;
    /**
     * Text view ids for the seven day slots in order; index 3 is today, matching the 3 + i offset
     * in setDateTime.
     */
    private static int[] WEEK_NAME_IDS = {R.id.week_1_name,
            R.id.week_2_name, R.id.week_3_name, R.id.week_4_name,
            R.id.week_5_name, R.id.week_6_name, R.id.week_7_name};
    private static int[] DAY_NAME_IDS = {R.id.day_1_name,
            R.id.day_2_name, R.id.day_3_name, R.id.day_4_name, R.id.day_5_name,
            R.id.day_6_name, R.id.day_7_name};
    private static int[] CDAY_NAME_IDS = {R.id.cday_1_name,
            R.id.cday_2_name, R.id.cday_3_name, R.id.cday_4_name,
            R.id.cday_5_name, R.id.cday_6_name, R.id.cday_7_name};

    private static CalendarUtils sCalendarUtils;
    /**
     * Cleared automatically when the show conditions fail, and stays off until openWeekDay sets it
     * again.
     */
    private static boolean sWeekDayOn = true;
    /**
     * 1000 marks an id not yet chosen; the first display replaces it with the current time in
     * seconds, and that id is reused afterwards.
     */
    private static int sNotifiId = 1000;
    private static NotificationChannel mNotificationChannel = null;
    public static final String ZHOULI = "zhouli";

    /**
     * 向通知栏发送自定义布局的通知
     * <p>
     * 先检查是否需要显示，不需要则取消通知
     */
    public static void showWeekDayNoti(Context context) {
        try {
            // Captured before the visibility check so the cancel path below has a manager to use.
            mWeekDayNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!isShowLogic(context)) {
                setWeekDaySwitch(false);
                cancelWeekDay(context);
                return;
            }
            remoteView = new RemoteViews(context.getPackageName(), R.layout.ido_customize_weekdate_layout);
            setDateTime(context);
            setOnclick(context);
            // The id changes from 1000 only once, so repeated calls such as refresh update the
            // existing notification instead of adding new ones.
            if (sNotifiId == 1000) {
                sNotifiId = (int) (System.currentTimeMillis() / 1000);
            }
            Notification mNotification;
            // Android 8.0 and later require a channel. It is recreated on each call with lights,
            // sound and vibration off, and creating an existing channel id again does not add a
            // second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //支持8.0
                String id = "weekNotification";
                mNotificationChannel = new NotificationChannel(id, PackageUtils.getAppName(context), NotificationManager.IMPORTANCE_HIGH);
                mNotificationChannel.enableLights(false);
                mNotificationChannel.setSound(null, null);
                mNotificationChannel.enableVibration(false);
                mWeekDayNotiManager.createNotificationChannel(mNotificationChannel);
                mNotification = (new Notification.Builder(context, mNotificationChannel.getId())).setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.ido_noti_cal).setContent(remoteView).setChannelId(id).setTicker("").build();
            } else {
                mNotification = new NotificationCompat.Builder(context).setAutoCancel(false).setOngoing(true).setContent(remoteView).setSmallIcon(R.drawable.ido_noti_cal).build();
            }
            // Replaces the builder's flags with ongoing plus no-clear, so the user cannot swipe
            // the notification away.
            mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.priority = Notification.PRIORITY_DEFAULT;
            }
            mWeekDayNotiManager.notify(sNotifiId, mNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isShowLogic(Context context) {
        // Shown only when the local switch is on, the global feature flag is set, isGPVersion is
        // false and Constants.POSTION equals 1.
        return sWeekDayOn && Constants.isHaveWeekDayNotifi && !Constants.isGPVersion && Constants.POSTION == 1;
    }

    public static void setOnclick(Context context) {
        Intent intent = new Intent(context, ZhwnlActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse one PendingIntent,
        // updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.remoteview, pendingIntent);
    }

    public static void setDateTime(Context context) {
        long timeMillis = 0;
        Date date;

        // i runs from -3 to 3, filling slots 3 + i, which are 0 to 6. Each step shifts by
        // 86,400,000 ms per day: for i = -3 that is 259,200,000 ms before now, which still fits in
        // int arithmetic.
        for (int i = -3; i < 4; i++) {
            timeMillis = System.currentTimeMillis()
                    + i * 60 * 60 * 24 * 1000;
            date = new Date(timeMillis);
            sCalendarUtils = new CalendarUtils(date);

            // The static week and day helpers take seconds, hence timeMillis / 1000; the third
            // line comes from getChinaDayString on an instance built from the same Date.
            remoteView.setTextViewText(
                    WEEK_NAME_IDS[(3 + i)],
                    CalendarUtils
                            .getWeekTime(timeMillis / 1000));
            remoteView
                    .setTextViewText(
                            DAY_NAME_IDS[(3 + i)],
                            CalendarUtils
                                    .getDayTime(timeMillis / 1000));
            remoteView.setTextViewText(
                    CDAY_NAME_IDS[(3 + i)],
                    sCalendarUtils.getChinaDayString());
            // Only the centre slot, today, gets the highlight colour, on all three of its text
            // views.
            if (i == 0) {
                remoteView
                        .setTextColor(
                                WEEK_NAME_IDS[(3 + i)],
                                Color.parseColor("#" + "ff2b1b"));
                remoteView
                        .setTextColor(
                                DAY_NAME_IDS[(3 + i)],
                                Color.parseColor("#" + "ff2b1b"));
                remoteView
                        .setTextColor(
                                CDAY_NAME_IDS[(3 + i)],
                                Color.parseColor("#" + "ff2b1b"));
            }
        }
    }


    public static void refresh(Context context) {
        showWeekDayNoti(context);
    }

    public static void openWeekDay(Context context, boolean sendBroadcast) {
        // Only flips the flag and shows nothing here; the optional broadcast goes through
        // INotifiMgr.
        setWeekDaySwitch(true);
        if (sendBroadcast)
            INotifiMgr.updateNotifiBroadcast(context);
    }

    public static void closeWeekDay(Context context) {
        setWeekDaySwitch(false);
        mWeekDayNotiManager.cancel(sNotifiId);
        // With the flag cleared, showWeekDayNoti fails isShowLogic and takes its cancel path.
        showWeekDayNoti(context);
    }

    public static void cancelWeekDay(Context context) {
        // Requires mWeekDayNotiManager to have been set by showWeekDayNoti; it is null before
        // that.
        mWeekDayNotiManager.cancel(sNotifiId);
    }

    public static void setWeekDaySwitch(boolean on) {
        sWeekDayOn = on;
    }

}
