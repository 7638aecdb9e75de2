/*
 * Decides whether an ad banner is shown and which entries it lists, and signals a Handler with
 * message 3 (a JSON array string of entries) or empty message 4 (hide). onPreExecute replays the
 * last saved responses of the customConfig and customGridSql endpoints. doInBackground fetches
 * both again and saves each raw response under the key the cache pass reads. Both passes use the
 * same rules: sdk_ad_config needs is_open 1, and a grid entry is kept only if isShowImage accepts
 * it and its own is_open is 1. One run can therefore send two messages, the cached answer and then
 * the fresh one.
 */
package com.dt.idobox.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.global.Constants;
import com.dt.idobox.utils.HttpUtils;
import com.dt.idobox.utils.SerializableUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RqBaner extends AsyncTask<Void, Void, String> {

    private Context mContext;
    /**
     * Receives what=3 with the entry list or what=4 to hide; it must be non-null, since both the
     * show path and sendMsgForHideBanner call it directly.
     */
    private Handler handler;

    public RqBaner(Context context, Handler handler) {
        super();
        mContext = context;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        //先从本地exFile 中  获取上次的配置
        try {
            // Must match the key doInBackground saves the config response under, or the cache pass
            // always hides.
            String key = "customConfig_sdk_ad_config";
            String str = (String) SerializableUtils.readSerializableFile(key, mContext);
            if (!TextUtils.isEmpty(str)) {
                JSONObject json = new JSONObject(str);
                JSONObject data = json.optJSONObject("data");
                if (data == null || data.optJSONObject("sdk_ad_config") == null) {
                    sendMsgForHideBanner();
                    return;
                }

                JSONObject sdk_ad_config = data.optJSONObject("sdk_ad_config");

                // A missing is_open reads as 0 through optInt, so only an explicit 1 opens the
                // banner.
                boolean is_open = sdk_ad_config.optInt("is_open") == 1;
                if (is_open) {
                    String sqlkey = "customGridSql_sdk_ad_config";
                    String strsql = (String) SerializableUtils.readSerializableFile(sqlkey, mContext);
                    // When no grid response has been saved yet, this pass sends nothing and leaves
                    // the decision to doInBackground.
                    if (!TextUtils.isEmpty(strsql)) {
                        JSONObject jsonsql = new JSONObject(strsql);
                        List<JSONObject> list = new ArrayList<JSONObject>();
                        JSONArray jsonArray = jsonsql.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {

                            // Example: of three entries, one targeting "All" with is_open 1, one
                            // for another package with is_open 1 and one for this package with
                            // is_open 0, only the first is kept.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                boolean isOk = isShowImage(jsonArray.optJSONObject(i));
                                if (isOk && jsonArray.optJSONObject(i).optInt("is_open") == 1) {
                                    list.add(jsonArray.optJSONObject(i));
                                }
                            }
                            // The handler gets only the kept entries, in their original order.
                            JSONArray newjArray = new JSONArray(list);
                            if (newjArray.length() == 0) {

                                sendMsgForHideBanner();
                                return;

                            }

                            String list_str = newjArray.toString();
                            Message message = new Message();
                            message.what = 3;
                            message.obj = list_str;
                            handler.sendMessage(message);
                        } else {

                            sendMsgForHideBanner();


                        }
                    }


                } else {

                    sendMsgForHideBanner();
                }

            } else {

                sendMsgForHideBanner();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {


            String url = Constants.SERVER + "service/customConfig.do?code=sdk_ad_config&pkg=" + mContext.getPackageName();
            String json = HttpUtils.commonGet(mContext,url);
            if (!TextUtils.isEmpty(json)) {
                // Parsing before saving means text that is not valid JSON throws here and never
                // overwrites the cached config.
                JSONObject configJson = new JSONObject(json);
                String key = "customConfig_sdk_ad_config";
                SerializableUtils.inputSerializableFile(json, key, mContext);
                JSONObject data = configJson.optJSONObject("data");
                if (data == null || data.optJSONObject("sdk_ad_config") == null) {
                    sendMsgForHideBanner();
                    return null;
                } //sdk_ad_config is_open 0 1
                JSONObject sdk_ad_config = data.optJSONObject("sdk_ad_config");
                boolean is_open = sdk_ad_config.optInt("is_open") == 1;
                if (is_open) {
                    String gridUrl = Constants.SERVER + "service/customGridSql.do?code=sdk_ad_config&pkg=" + mContext.getPackageName();
                    String json_b = HttpUtils.commonGet(mContext,gridUrl);
                    // If the grid response is null or not JSON, this throws and the task ends with
                    // no fresh message, so the cache pass's message stays in effect.
                    JSONObject jsonb = new JSONObject(json_b);
                    // optInt gives 0 when result is absent, so a response without that field
                    // counts as success.
                    boolean isSuccess = jsonb.optInt("result") == 0;
                    if (isSuccess) {
                        String key_b = "customGridSql_sdk_ad_config";
                        // Only successful grid responses replace the copy that onPreExecute reads.
                        SerializableUtils.inputSerializableFile(json_b, key_b, mContext);
                        List<JSONObject> list = new ArrayList<JSONObject>();

                        JSONArray jsonArray = jsonb.optJSONArray("data");
                        // An empty or missing data array hides the banner, as the cached path does.
                        if (jsonArray != null && jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {
                                boolean isOk = isShowImage(jsonArray.optJSONObject(i));
                                if (isOk && jsonArray.optJSONObject(i).optInt("is_open") == 1) {
                                    list.add(jsonArray.optJSONObject(i));
                                }
                            }

                            JSONArray newjArray = new JSONArray(list);
                            if (newjArray.length() == 0) {

                                sendMsgForHideBanner();
                                return null;

                            }
                            String list_str = newjArray.toString();
                            Message message = new Message();
                            message.what = 3;
                            message.obj = list_str;
                            // The fresh list is sent even when it equals the cached one, so the
                            // handler may get the same banner twice.
                            handler.sendMessage(message);

                        } else {

                            sendMsgForHideBanner();
                        }
                    } else {

                        sendMsgForHideBanner();
                    }

                } else {

                    sendMsgForHideBanner();

                }

            } else {

                sendMsgForHideBanner();

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
        // Always null; the outcome reaches the caller only through handler messages.
        return null;
    }

    /**
     * Only the first element of app_packge is checked. [{name:"x"},{name:<this package>}] is
     * rejected, [{name:"All"}] is accepted, a missing array is rejected, and a null entry is
     * accepted.
     */
    public boolean isShowImage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return true;
        }
        if (jsonObject.optJSONArray("app_packge") != null) {
            JSONObject jobject = jsonObject.optJSONArray("app_packge").optJSONObject(0);
            if (jobject != null && jobject.optString("name").equals("All")) {
                return true;
            } else if (jobject != null && jobject.optString("name").equals(mContext.getPackageName())) {//判断是否含此APP
                return true;
            } else {

                return false;
            }

        } else {

            return false;
        }

    }

    /**
     * Empty message 4 tells the handler to hide the banner.
     */
    private void sendMsgForHideBanner() {
        handler.sendEmptyMessage(4);


    }


}
