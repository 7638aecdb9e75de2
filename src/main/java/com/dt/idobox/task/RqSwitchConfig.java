/*
 * Runs one GET on the task's background thread and applies each recognised switch through its own
 * GlobalConfigMgr setter, in the order listed. Returns the raw response text, or null when nothing
 * usable came back.
 */
package com.dt.idobox.task;

import android.content.Context;
import android.text.TextUtils;

import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.utils.HttpUtils;

import org.json.JSONObject;

/**
 * Asks the server for the box's switches and keeps those it names in GlobalConfigMgr, where the
 * wall and the notification read them on their next start. The answer is
 * {"data":{"tab2":1,"setting_ntbox":1,"sdk_close_by_mtk":0,"mkt_delay_sdk":0,"cache_apk_size":..,
 * "cache_apk_time":..,"setting_intent_uri":"..","ads_switch":".."}}; a switch left out keeps its value.
 */
public class RqSwitchConfig extends AsyncTask<Void, Void, String> {

    private Context mContext;

    public RqSwitchConfig(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The server root comes from Constants.SERVER, which IUtils.initBoxServerUrlVersion
            // sets, so that must run before this task.
            String url = Constants.SERVER + "service/switchConfig.do?code=ibox_switch&pkg=" + mContext.getPackageName();
            String json = HttpUtils.commonGet(mContext, url);
            // An empty or null reply ends the task with null and changes no setting.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data == null) {
                return null;
            }
            if (data.has("tab2")) {
                // Only 1 turns a flag on: "tab2":0 or 2 gives false, and a string "1" also counts
                // as 1, since optInt converts it.
                GlobalConfigMgr.setTab2Switch(mContext, data.optInt("tab2") == 1);
            }
            if (data.has("setting_ntbox")) {
                GlobalConfigMgr.setSettingSwitchForNTBox(mContext, data.optInt("setting_ntbox") == 1);
            }
            if (data.has("sdk_close_by_mtk")) {
                GlobalConfigMgr.setSDKCloseByMtk(mContext, data.optInt("sdk_close_by_mtk") == 1);
            }
            if (data.has("mkt_delay_sdk")) {
                // optLong gives 0 for a value that is not a number, so a bad value is stored as 0
                // rather than skipped.
                GlobalConfigMgr.setMktDelaySDK(mContext, data.optLong("mkt_delay_sdk"));
            }
            if (data.has("cache_apk_size")) {
                GlobalConfigMgr.setCacheAPKDirSize(mContext, data.optLong("cache_apk_size"));
            }
            if (data.has("cache_apk_time")) {
                GlobalConfigMgr.setCacheAPKTime(mContext, data.optLong("cache_apk_time"));
            }
            if (data.has("setting_intent_uri")) {
                GlobalConfigMgr.setSettingIntentUri(mContext, data.optString("setting_intent_uri"));
            }
            if (data.has("ads_switch")) {
                // The ads switch is stored as the raw string, without parsing.
                GlobalConfigMgr.setKGgSwitch(mContext, data.optString("ads_switch"));
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
