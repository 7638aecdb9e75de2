/*
 * Builds the notification from RemoteViews. The first five config entries fill the slots, each
 * with its cached icon, its name and a click PendingIntent from INotifiMgr, and a fixed box button
 * comes after them. showINotification posts the notification or cancels it. getNotification only
 * builds it, and NotifiService uses that for startForeground. On Android O and later, a
 * low-importance channel without sound is created before building.
 */
package com.dt.idobox.noti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dt.idobox.R;
import com.dt.idobox.bean.APP;
import com.dt.idobox.bean.NotificationAppConfigVO;
import com.dt.idobox.global.Constants;
import com.dt.idobox.utils.PackageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The resident notification: five app slots of the app config (INotifiMgr), each opened through
 * ClickReceiver, and the box's entry.
 */
public class INotification {
	/**
	 * Posting, cancelling and the foreground service all use this id, so all three act on one
	 * notification.
	 */
	public static final int NOTIFI_ID = 1008;
	private static final String CHANNEL_ID = "ido_notification";
	/**
	 * Passed to clickPendingIntent to tell an app slot from the box button.
	 */
	private static final int TYPE_APP = 0, TYPE_BOX = 1;
	/**
	 * The three arrays are parallel: index i names slot i's container, icon and label.
	 */
	private static final int[] SLOT_IDS = {R.id.ido_noti_app_1, R.id.ido_noti_app_2, R.id.ido_noti_app_3,
			R.id.ido_noti_app_4, R.id.ido_noti_app_5};
	private static final int[] ICON_IDS = {R.id.ido_noti_app_icon_1, R.id.ido_noti_app_icon_2,
			R.id.ido_noti_app_icon_3, R.id.ido_noti_app_icon_4, R.id.ido_noti_app_icon_5};
	private static final int[] NAME_IDS = {R.id.ido_noti_app_name_1, R.id.ido_noti_app_name_2,
			R.id.ido_noti_app_name_3, R.id.ido_noti_app_name_4, R.id.ido_noti_app_name_5};

	/** Posts the notification anew, or cancels it where INotifiMgr.isShowLogic says no. */
	public static void showINotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!INotifiMgr.isShowLogic(context)) {
			manager.cancel(NOTIFI_ID);
			return;
		}
		manager.notify(NOTIFI_ID, getNotification(context));
	}

	/** The saved app config, else the default one. */
	public static NotificationAppConfigVO getConfig(Context context) {
		NotificationAppConfigVO config = INotifiMgr.getNotifiAppConfig();
		return config != null ? config : INotifiMgr.getCacheData(context);
	}

	/** The box (the app wall) as the notification opens it. */
	public static Intent getBoxIntent(Context context) {
		return new Intent().setClassName(context, "com.dt.idobox.body.IListActivity").putExtra("jumpType", 1)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public static Notification getNotification(Context context) {
		NotificationAppConfigVO config = getConfig(context);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ido_notification_layout);
		// With seven apps, count is 5; with three, slots 3 and 4 are hidden; with no data, every
		// slot is hidden.
		int count = config.data == null ? 0 : Math.min(SLOT_IDS.length, config.data.size());
		for (int i = 0; i < SLOT_IDS.length; i++) {
			if (i >= count) {
				views.setViewVisibility(SLOT_IDS[i], View.GONE);
				continue;
			}
			APP app = config.data.get(i);
			String iconName = INotifiMgr.getIconNameByUrl(app.icon);
			// Icons are read from ICONDIR under the name INotifiMgr derives from the URL; a
			// missing or undecodable file leaves the layout's placeholder.
			try (InputStream in = new FileInputStream(Constants.ICONDIR + iconName)) {
				Bitmap icon = BitmapFactory.decodeStream(in);
				if (icon != null) {
					views.setImageViewBitmap(ICON_IDS[i], icon);
				}
			} catch (IOException e) {
				// not downloaded yet: the placeholder stays
			}
			views.setTextViewText(NAME_IDS[i], app.name);
			Intent open = INotifiMgr.getRunBrowserOrAppIntent(app.detail, app.packageName, context);
			// Each slot passes its own index i and its app's package to clickPendingIntent.
			views.setOnClickPendingIntent(SLOT_IDS[i],
					INotifiMgr.clickPendingIntent(open, context, i, iconName, TYPE_APP, app.packageName));
		}
		// The box button gets index 5, one past the last slot, so its index differs from those of
		// all five app slots.
		views.setOnClickPendingIntent(R.id.ido_noti_box, INotifiMgr.clickPendingIntent(getBoxIntent(context), context,
				SLOT_IDS.length, "", TYPE_BOX, context.getPackageName()));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, PackageUtils.getAppName(context),
					NotificationManager.IMPORTANCE_LOW);
			// The channel has no sound, so reposting the notification stays silent.
			channel.setSound(null, null);
			manager.createNotificationChannel(channel);
		}
		// Ongoing and not auto-cancelled, so the user cannot swipe it away and a tap does not
		// remove it.
		return new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ido_btn_toolbox)
				.setCustomContentView(views)
				.setOngoing(true)
				.setAutoCancel(false)
				.build();
	}
}
