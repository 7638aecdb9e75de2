/*
 * Builds the whole screen in code as a single Switch seeded from INotifiMgr's stored state. Each
 * toggle stores the new value and then runs INotification's show-or-cancel step.
 */
package com.dt.idobox.body;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dt.idobox.R;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.noti.INotification;

/**
 * The resident notification's on/off screen (action com.notification.setting): the switch is
 * INotifiMgr's, and the notification is shown or taken away at once.
 */
public class ISettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IUtils.initDIR(this);
		Switch notifiSwitch = new Switch(this);
		// The 16dp padding is converted to pixels: at density 2.0 it is 32 px on each side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		notifiSwitch.setPadding(padding, padding, padding, padding);
		notifiSwitch.setText(R.string.ido_setting_notification);
		notifiSwitch.setChecked(INotifiMgr.getNotifiSwitch());
		notifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value is stored before showINotification, so the notification is posted or
				// cancelled only after the setting has changed.
				INotifiMgr.setNotifiSwitch(isChecked);
				INotification.showINotification(ISettingActivity.this);
			}
		});
		// The switch spans the full width and is as tall as its content.
		setContentView(notifiSwitch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
