/*
 * Asks the server with a POST for this app's review settings and, when they allow it, shows a
 * dialog asking the user to rate the app. onPostExecute reads the first data entry. If its is_open
 * is 1 and it lists a market_package, the first market's packageName and searchViewName go to
 * showAppRankDialog, with the entry's alert_content as the message. OK opens the intent from
 * ChannelMgr.getMarket, or falls back to ChannelMgr.appRate, and records the app as rated. Cancel
 * records when the prompt was last dismissed.
 */
package com.dt.idobox.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.dt.idobox.AfinalHttp.AsyncTask;
import com.dt.idobox.R;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.mgr.ChannelMgr;
import com.dt.idobox.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RqRateConfig extends AsyncTask<Void, Void, String> {

    private Context mContext;


    public RqRateConfig(Context context) {
        super();
        mContext = context;


    }


    @Override
    protected String doInBackground(Void... params) {
        try {
            String url = Constants.SERVER + "service/customGridSql.do";
            // The body limits grid rows to those whose app_packge.name is this app's package.
            String post = "code=app_review_config&sql=app_packge.name=" + mContext.getPackageName();
            String json = HttpUtils.commonPost(mContext,url, post);
            if (!TextUtils.isEmpty(json)) {
                return json;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Null also covers an empty response.
        return null;
    }

    @Override
    protected void onPostExecute(String json) {
        super.onPostExecute(json);
        try {
            // A null or non-JSON result throws here and the empty catch swallows it, so no dialog
            // appears.
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optInt("result") == 0) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                if (jsonArray != null) {
                    // Only the first entry counts; an empty array makes getJSONObject(0) throw
                    // into the same silent catch.
                    JSONObject jobj = jsonArray.getJSONObject(0);
                    int isOpen = jobj.optInt("is_open");
                    if (isOpen == 1) {
                        // opt accepts any non-null value, but a market_package that is not an
                        // array still gives null from optJSONArray, so no dialog is shown.
                        if (jobj.opt("market_package") != null) {
                            JSONArray marketArray = jobj.optJSONArray("market_package");
                            if (marketArray != null && marketArray.length() > 0) {
                                // optString gives an empty string for a missing packageName or
                                // searchViewName, and that value is passed on as it is.
                                showAppRankDialog(
                                        marketArray.optJSONObject(0).optString("packageName"),
                                        marketArray.optJSONObject(0).optString("searchViewName"),
                                        mContext.getPackageName(),
                                        jobj.optString("alert_content")
                                );
                            }

                        }


                    }

                }
            }
        } catch (Exception e) {

        }

    }

    private void showAppRankDialog(final String marketPackageName, final String marketActivityName, final String packageName, final String alertContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ido_rank);
        builder.setMessage(alertContent);
        builder.setPositiveButton(R.string.ido_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                // When getMarket returns null, ChannelMgr.appRate handles the rating instead.
                Intent intent = ChannelMgr.getMarket(marketPackageName, marketActivityName, packageName, mContext);
                if (intent != null) {
                    mContext.startActivity(intent);
                } else {
                    ChannelMgr.appRate(mContext);
                }
                // The app is marked as rated whichever route was taken.
                GlobalConfigMgr.setIsRank(mContext, true);
            }
        });
        builder.setNegativeButton(R.string.ido_cannel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Stored in seconds, e.g. 1,234,567 ms becomes 1234.
                GlobalConfigMgr.setLastRankAlertTime(mContext, System.currentTimeMillis() / 1000);

                dialog.dismiss();
            }
        });
        builder.create().show();

    }


}
