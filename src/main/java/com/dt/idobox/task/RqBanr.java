/*
 * Chooses which ad entries a banner should show and reports the choice to a Handler: message 3
 * carries the kept entries as a JSON array string, and empty message 4 means hide. onPreExecute
 * works from the config and grid responses saved earlier. doInBackground requests both endpoints
 * again and stores their raw text under the same keys for the next run. In both passes the banner
 * opens only when sdk_ad_config has is_open 1, and an entry stays only when isShowImage accepts it
 * and its is_open is 1.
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

public class RqBanr extends AsyncTask<Void, Void, String> {

    private Context mContext;
    /**
     * Target of every show or hide message; a null handler makes the first send throw.
     */
    private Handler handler;

    public RqBanr(Context context, Handler handler) {
        super();
        mContext = context;
        this.handler = handler;

    }

    @Override
    protected void onPreExecute() {
        //先从本地exFile 中  获取上次的配置
        try {
            // Same key that doInBackground writes the config response to.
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

                // optInt returns 0 for an absent is_open, which hides the banner.
                boolean is_open = sdk_ad_config.optInt("is_open") == 1;
                if (is_open) {
                    String sqlkey = "customGridSql_sdk_ad_config";
                    String strsql = (String) SerializableUtils.readSerializableFile(sqlkey, mContext);
                    // An absent or empty saved grid string makes this constructor throw, so the
                    // catch below ends the cache pass without sending anything.
                    JSONObject jsonsql = new JSONObject(strsql);
                    List<JSONObject> list = new ArrayList<JSONObject>();
                    JSONArray jsonArray = jsonsql.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {

                        // Example: an entry for another package with is_open 1 and an "All" entry
                        // with is_open 0 are both dropped, which leads to the hide branch.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            boolean isOk = isShowImage(jsonArray.optJSONObject(i));
                            if (isOk && jsonArray.optJSONObject(i).optInt("is_open") == 1) {
                                list.add(jsonArray.optJSONObject(i));
                            }
                        }

                        // Wraps only the accepted entries, keeping their order.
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


                } else {

                    sendMsgForHideBanner();
                }

            } else {

                sendMsgForHideBanner();

            }
        } catch (Exception e) {
            // Any parse error in the saved text stops the cache pass silently.
            e.printStackTrace();

        }
    }

    @Override
    protected String doInBackground(Void... params) {
        try {

            String url = Constants.SERVER + "service/customConfig.do?code=sdk_ad_config&pkg=" + mContext.getPackageName();
            String json = HttpUtils.commonGet(mContext,url);
            if (!TextUtils.isEmpty(json)) {
                // Invalid JSON throws before the save below, so a bad response never replaces the
                // stored config.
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
                    // A null or malformed grid response throws into the final catch, and no fresh
                    // message follows the cached one.
                    JSONObject jsonb = new JSONObject(json_b);
                    // A response with no result field also passes, because optInt defaults to 0.
                    boolean isSuccess = jsonb.optInt("result") == 0;
                    if (isSuccess) {
                        String key_b = "customGridSql_sdk_ad_config";
                        // The grid response is stored only when it reports success.
                        SerializableUtils.inputSerializableFile(json_b, key_b, mContext);
                        List<JSONObject> list = new ArrayList<JSONObject>();

                        JSONArray jsonArray = jsonb.optJSONArray("data");
                        // With no data entries the banner is hidden, whatever the cache pass
                        // showed.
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
                            // Sent even when the cache pass already sent an identical list.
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
        // The result is always null; the handler messages carry the outcome.
        return null;
    }

    /**
     * Looks only at app_packge[0]: a name of "All" or this app's package accepts; any other name,
     * or no app_packge array, rejects. A null jsonObject is accepted outright.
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

    private void sendMsgForHideBanner() {
        // Message 4 with no payload means hide.
        handler.sendEmptyMessage(4);


    }


}
