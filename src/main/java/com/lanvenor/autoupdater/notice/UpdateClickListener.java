package com.lanvenor.autoupdater.notice;

import android.content.Context;
import android.view.View;

/**
 * The dialog's buttons. Update now: the market's page when one is installed, else the download.
 * The dialog closes, but with a forced update it stays. Ignore: this version is not shown again
 * (AutoUpdater reads DontShow<versionCode>). Cancel: closes.
 */
class UpdateClickListener implements View.OnClickListener {
    private final UpdateDialogActivity activity;
    private final int okId;
    private final int cancelId;
    private final int ignoreId;

    UpdateClickListener(UpdateDialogActivity activity, int okId, int cancelId, int ignoreId) {
        this.activity = activity;
        this.okId = okId;
        this.cancelId = cancelId;
        this.ignoreId = ignoreId;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == okId) {
            // A null resolveInfo means no market activity was found, so the APK is downloaded
            // instead.
            if (activity.resolveInfo != null) {
                UpdateDialogActivity.openMarket(activity, activity.resolveInfo);
            } else {
                UpdateDialogActivity.startDownload(activity, activity.versionProfile.downloadUrl(),
                        activity.versionProfile.breakpointSupport());
            }
            // With a forced update the dialog stays open after the update starts, so the user
            // can't skip it.
            if (activity.getIntent().getBooleanExtra("FORCE_UPDATE", false)) {
                return;
            }
        } else if (id == ignoreId) {
            // commit() writes at once, so the flag is stored before the dialog finishes.
            activity.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE).edit()
                    .putBoolean("DontShow" + activity.versionProfile.versionCode(), true).commit();
        } else if (id != cancelId) {
            return;
        }
        activity.finish();
    }
}
