/*
 * Loads the app configuration and parses it with Gson into a NotificationAppConfigVO. The JSON
 * comes from the string given to the constructor, or else from a GET to the server. A parsed
 * object is saved to a file under Constants.IBOXDIR and passed to
 * INotifiMgr.AppConfigNetConverLocal. Then each app in its data whose icon file is not yet in
 * Constants.ICONDIR has its icon downloaded through OkGo, and each finished download calls
 * INotification.showINotification. The JSON text is the task's result, but onPostExecute ignores
 * it.
 */
package com.dt.idobox.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.bean.APP;
import com.dt.idobox.bean.NotificationAppConfigVO;
import com.dt.idobox.global.Constants;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.noti.INotification;
import com.dt.idobox.utils.HttpUtils;
import com.dt.idobox.utils.SerializableUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;

import java.io.File;

public class RqAppConfig extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private Gson mGson = new Gson();
    private NotificationAppConfigVO mNotificationAppConfigVO;
    /**
     * Preset JSON. When it is empty, doInBackground fetches from the server instead, so the
     * one-argument constructor always leads to a request.
     */
    private String mJson="";

    public RqAppConfig(Context context) {
        super();
        mContext = context;
        mJson="";
    }

    public RqAppConfig(Context context, String json) {
        super();
        mContext = context;
        mJson=json;
    }

    @Override
    protected String doInBackground(Void... params) {
        String json="";
        try {
            if(!TextUtils.isEmpty(mJson)){
                json=mJson;
            }else {
                // The t parameter is the current time in whole seconds, e.g. 5,999 ms gives t=5,
                // so the URL changes from one second to the next.
                String url = Constants.SERVER + "service/appConfigArray.do?pkg=" + mContext.getPackageName() + "&t=" + System.currentTimeMillis() / 1000;
                json= HttpUtils.commonGet(mContext,url);
            }
            try {
                // If Gson throws on malformed text, the catch below returns the raw JSON without
                // saving anything or fetching icons. A null result skips saving, then makes the
                // loop below throw into its catch, so json is still returned.
                mNotificationAppConfigVO = mGson.fromJson(json, NotificationAppConfigVO.class);
                if (mNotificationAppConfigVO != null) {
                    SerializableUtils.inputSerializableFile(Constants.IBOXDIR, mNotificationAppConfigVO, "NotificationAppConfig_Net");
                    INotifiMgr.AppConfigNetConverLocal(mContext, mNotificationAppConfigVO);
                }
            } catch (Exception e1) {
               e1.printStackTrace();
               return json;
            }

            try {
                for (APP app : mNotificationAppConfigVO.data) {
                    try {
                        // The file name is the last path segment of the icon URL, so two apps
                        // whose icon URLs end in the same name share one file.
                        String filepath = Constants.ICONDIR + getNameByUrl(app.icon);
                        File iconfile = new File(filepath);
                        // Icons already on disk are not fetched again, even if the URL behind that
                        // name has changed.
                        if (!iconfile.exists()) {
                            OkGo.<File>get(app.icon).cacheMode(CacheMode.NO_CACHE).execute(new FileCallback(Constants.ICONDIR, getNameByUrl(app.icon)) {

                                @Override
                                public void onSuccess(Response<File> response) {
                                    Log.e("INotifiMgr", "   down success;    file.getAbsolutePath():" + response.body().getName() + "     isFromCache:" + response.isFromCache());
                                    // Runs once per completed download, so three missing icons can
                                    // show the notification up to three times.
                                    INotification.showINotification(mContext);
                                }

                                @Override
                                public void onError(Response<File> response) {
                                    super.onError(response);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Null is returned only when the request itself fails; parse and download errors are
            // caught above and still return json.
            return null;
        }
        return json;
    }

    @Override
    protected void onPostExecute(String result) {

    }

    /**
     * Returns the text after the last '/', e.g. "img/a.png" has its slash at index 3 and gives
     * "a.png"; with no slash, lastIndexOf is -1 and the whole string comes back.
     */
    private String getNameByUrl(String path) {
        int i = path.lastIndexOf("/");
        return path.substring(i + 1, path.length());
    }
}
