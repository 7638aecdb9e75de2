package com.dt.idobox.noti;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dt.idobox.global.IUtils;

/**
 * Started in the foreground by BootBroadCast: shows the resident notification, then lets INotifiMgr
 * refresh its app config from the server.
 */
public class NotifiService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IUtils.initDIR(getApplicationContext());
		IUtils.initBoxServerUrlVersion(getApplicationContext());
		// A service started in the foreground must call startForeground promptly, so this comes
		// before the check. An unwanted notification is removed again just below.
		startForeground(INotification.NOTIFI_ID, INotification.getNotification(this));
		if (!INotifiMgr.isShowLogic(this)) {
			stopForeground(true);
			stopSelf();
			// Not sticky, so the system does not restart the service.
			return START_NOT_STICKY;
		}
		INotifiMgr.wakeUpNotifi(getApplicationContext());
		// Sticky: the system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
