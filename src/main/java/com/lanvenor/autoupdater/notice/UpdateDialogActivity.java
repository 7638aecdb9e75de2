/*
 * Shows the update prompt, with its layout, views and strings looked up by name at runtime. It
 * parses the VERSION_PROFILE JSON extra and remembers the first installed market from the
 * profile's list. It also checks whether a pre-downloaded file exists, using the same name-derived
 * task id as DownloadManagerService. The message shows a zero download size when that file is
 * ready and the package size otherwise. A forced update hides the cancel and ignore buttons, and
 * if the user leaves by pressing back the whole process exits when the activity is destroyed.
 */
package com.lanvenor.autoupdater.notice;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenor.autoupdater.cache.AnalyticsReporter;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.utils.AppUtils;
import com.lanvenor.autoupdater.utils.Logger;
import com.lanvenor.autoupdater.utils.ResourceLookup;
import com.lanvenor.autoupdater.utils.SizeFormatter;
import com.lanvenor.autoupdater.utils.StorageUtils;
import com.lanvenor.autoupdater.version.MarketResolver;
import com.lanvenor.autoupdater.version.VersionProfile;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;

public class UpdateDialogActivity extends Activity {
    VersionProfile versionProfile;
    CountDownTimer countDownTimer;
    /**
     * Stays null when none of the profile's markets is installed.
     */
    ResolveInfo resolveInfo;
    private boolean forceUpdate;
    private boolean downloadReady;
    private boolean backPressed;

    // Opens this app's details page in the given market app
    static void openMarket(UpdateDialogActivity activity, ResolveInfo marketInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(marketInfo.activityInfo.packageName, marketInfo.activityInfo.name);
        if (marketInfo.activityInfo.packageName.equals("com.oppo.market")) {
            intent.setData(Uri.parse("oppomarket://details?packagename=" + activity.getPackageName()));
        } else {
            intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }

    /**
     * Sends ADD_TASK without PRE_DOWNLOAD, so if the file is already on disk the service installs
     * it instead of downloading again.
     */
    static void startDownload(UpdateDialogActivity activity, String downloadUrl, boolean breakPointSupport) {
        Intent intent = new Intent(activity, DownloadManagerService.class);
        intent.setAction("ADD_TASK");
        intent.putExtra("BreakPointSupport", breakPointSupport);
        intent.putExtra("DownloadUrl", downloadUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 for an unknown name, so the layout named here must exist in the
        // host app's resources.
        setContentView(getResources().getIdentifier("auto_update_dialog", "layout", getPackageName()));
        TextView updateContentView = findViewById(ResourceLookup.getViewId(this, "update_content"));

        int titleId = ResourceLookup.getViewId(this, "update_title");
        int okId = ResourceLookup.getViewId(this, "update_id_ok");
        int cancelId = ResourceLookup.getViewId(this, "update_id_cancel");
        int ignoreId = ResourceLookup.getViewId(this, "update_id_ignore");

        TextView updateTitleTextView = findViewById(titleId);
        Button updateOk = findViewById(okId);
        Button updateCancel = findViewById(cancelId);
        Button updateIgnore = findViewById(ignoreId);

        String updateString = getResources().getString(ResourceLookup.getStringId(this, "updateNow"));
        // Created every time because onDestroy cancels it unconditionally, but only started when a
        // pre-downloaded file is ready.
        countDownTimer = new UpdateCountDownTimer(this, updateOk, updateString);

        UpdateClickListener listener = new UpdateClickListener(this, okId, cancelId, ignoreId);
        Intent intent = getIntent();
        // Without the extra, no listener is attached and the buttons keep their default text and
        // visibility.
        if (!intent.hasExtra("VERSION_PROFILE")) {
            Logger.warn("AutoUpdater", "UpdateDialogActivity got a invalid intent.");
        } else {
            try {
                {
                    versionProfile = new VersionProfile(intent.getStringExtra("VERSION_PROFILE"));
                    forceUpdate = intent.getBooleanExtra("FORCE_UPDATE", false);
                    // The first installed market in profile order wins; later ones are not
                    // checked.
                    for (String marketName : versionProfile.marketArray()) {
                        if (AppUtils.isMarketInstalled(this, marketName)) {
                            resolveInfo = MarketResolver.resolve(this, marketName);
                            break;
                        }
                    }
                    String url = versionProfile.downloadUrl();
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    downloadReady = intent.getBooleanExtra("PRE_DOWNLOAD", false);
                    String taskId = UUID.nameUUIDFromBytes(fileName.getBytes()).toString();
                    // Ready only when the intent says it was pre-downloaded and the file at the
                    // service's path for this taskId actually exists.
                    downloadReady &= new File(StorageUtils.getDownloadDir(this) + "/" + taskId).exists();
                    if (downloadReady) {
                        updateTitleTextView.setText(getString(ResourceLookup.getStringId(this, "upgradeTitle")));
                        String appNameLine = getString(
                                ResourceLookup.getStringId(this, "appName"),
                                AppUtils.getAppName(this)
                        );
                        String versionLine = getString(ResourceLookup.getStringId(this, "versionDownloadable"), versionProfile.versionName());
                        // The file is already on disk, so this line replaces the package size with
                        // a zero-size message.
                        String sizeLine = getString(ResourceLookup.getStringId(this, "zeroSizeDownload"));
                        String notesLine = getString(ResourceLookup.getStringId(this, "releaseNotes"), versionProfile.releaseNotes());
                        String updateMessage = getString(ResourceLookup.getStringId(this, "updateMessage"), appNameLine, versionLine, sizeLine, notesLine);
                        updateContentView.setText(updateMessage);
                    } else {
                        String appNameLine = getString(
                                ResourceLookup.getStringId(this, "appName"),
                                AppUtils.getAppName(this)
                        );
                        String versionLine = getString(ResourceLookup.getStringId(this, "versionDownloadable"), versionProfile.versionName());
                        String sizeLine = getString(ResourceLookup.getStringId(this, "sizeDownloadable"), SizeFormatter.format(versionProfile.packageSize()));
                        String notesLine = getString(ResourceLookup.getStringId(this, "releaseNotes"), versionProfile.releaseNotes());
                        String updateMessage = getString(ResourceLookup.getStringId(this, "updateMessage"), appNameLine, versionLine, sizeLine, notesLine);
                        updateContentView.setText(updateMessage);
                    }

                    updateOk.setOnClickListener(listener);
                    updateCancel.setOnClickListener(listener);
                    updateIgnore.setOnClickListener(listener);
                    // With cancel and ignore gone, back is the only way out; onDestroy turns that
                    // into a process exit.
                    if (forceUpdate) {
                        updateCancel.setVisibility(View.GONE);
                        updateIgnore.setVisibility(View.GONE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            AnalyticsReporter.report(getApplicationContext(), "ButtonShow", null);
            if (downloadReady) {
                countDownTimer.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Read in onDestroy to tell a back-press exit apart from other ways the activity can
        // finish.
        backPressed = true;
        if (downloadReady) {
            countDownTimer.cancel();
        }
        AnalyticsReporter.report(getApplicationContext(), "ButtonCancel", null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
        // Ends the whole process only when a forced update was dismissed with back; other ways of
        // leaving keep the app running.
        if (forceUpdate && backPressed) {
            System.exit(0);
        }
    }
}
