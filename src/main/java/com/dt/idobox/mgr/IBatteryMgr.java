/*
 * Shows a toast on every battery-changed broadcast: one message while the status is charging,
 * another for every other status. startBatteryManage registers the receiver on the stored context
 * and endBatteryManage unregisters it. unregisterReceiver throws if the receiver was never
 * registered, so end must follow start on the same instance.
 */
package com.dt.idobox.mgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.widget.Toast;

public class IBatteryMgr {

  private Context mContext;

  public IBatteryMgr(Context context) {
    mContext = context;
  }

  public void startBatteryManage() {
    IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    mContext.registerReceiver(batteryChangedReceiver, batteryChangedFilter);
  }

  public void endBatteryManage() {
    mContext.unregisterReceiver(batteryChangedReceiver);
  }

  private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      /*
       * level 为当前电量，scale 为电池总容量，status 为充电状态
       */

      int level = intent.getIntExtra("level", 0);// 读出电池的容量
      int scale = intent.getIntExtra("scale", 100);// 得到电池的总容量
      int status = intent.getIntExtra("status", 0);// 电池状态
      // Example: level 45 and scale 200 give 22, because integer division truncates 22.5. The
      // percentage is only printed in the charging branch.
      int batteryPercent = (level * 100) / scale;

      if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
        Toast.makeText(mContext, "正在充电", Toast.LENGTH_SHORT).show();
        System.out.println(
            "level:" + level + " " + "scale:" + scale + " " + "status:" + status + " "
                + "batteryHealth:" + batteryPercent);
      } else {
        Toast.makeText(mContext, "请及时充电", Toast.LENGTH_SHORT).show();
      }
    }
  };
}
