/*
 * Shows the download manager's tasks as list rows and turns row taps into download actions. Each
 * row is a DlListItemLayout bound to the task at its position, with a DlMgrEventListener that
 * remembers that position. A control click first checks whether a file of the expected length is
 * already on disk; if so, it validates it as an APK and installs it, or deletes it. Otherwise the
 * click acts on the task state: it pauses, installs or resumes. A long click opens a removal
 * dialog kept in a field, so dismissCurrentDialog can close it from outside.
 */
package com.vallelia.dlmgr.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenvivel.umlibrary.UMPostUtils;
import com.zenvivel.utils.NetWorkUtils;
import com.zenvivel.utils.PackageUtils;
import com.vallelia.dlmgr.R;
import com.vallelia.dlmgr.bean.DownloadInfo;
import com.vallelia.dlmgr.common.LogHelper;
import com.vallelia.dlmgr.manager.DownloadManager;
import com.vallelia.dlmgr.manager.DownloadService;
import com.vallelia.dlmgr.view.DlListItemLayout;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DlListAdapter extends BaseAdapter {

    private DownloadManager mDownloadManager;
    private LayoutInflater mLayoutInflater;

    private Context mContext;
    private Glide mGlide;
    private Dialog mDialog;
    /**
     * Built once and shared by every row for icon loading, with a placeholder icon and full disk
     * caching.
     */
    private RequestOptions glideOption;

    public DlListAdapter(Context context) {
        mContext = context;
        // If this is null, getCount reports 0, so no rows are bound.
        mDownloadManager = DownloadService.getDownloadManager(mContext);
        mLayoutInflater = LayoutInflater.from(context);

        glideOption = new RequestOptions().centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.dlg_small_app_icon)
                .skipMemoryCache(false);
    }

    @Override
    public int getCount() {
        if (mDownloadManager != null) {
            return mDownloadManager.getDownloadInfoListCount();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled row views are reused, and inflation happens only when none is offered; the cast
        // below requires the layout root to be a DlListItemLayout.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.dlg_list_item, parent, false);
        }

        DlListItemLayout item = (DlListItemLayout)convertView;
        item.setDownloadInfo(mDownloadManager.getDownloadInfo(position), mContext, glideOption);
        // A fresh listener is set on every bind, so a recycled view always acts on the row it
        // currently shows.
        item.setEventListener(new DlMgrEventListener(position));

        return convertView;
    }

    /**
     * Reports the install event with the package name as its only parameter.
     */
    private void statisticInstall(DownloadInfo downloadInfo) {
        Map<String,String> map = new HashMap<String, String>();
        map.put("pkg",downloadInfo.getPkg());
        UMPostUtils.INSTANCE.onEventMap(mContext,"dl_mgr_install",map);
    }

    /**
     * Resets the task to FAILURE with zero progress and no user pause, then persists it, so the
     * next control click takes the resume branch.
     */
    private void setDownloadInfoFailure(DownloadInfo downloadInfo) {
        downloadInfo.setState(HttpHandler.State.FAILURE);
        downloadInfo.setProgress(0);
        downloadInfo.setIsPausedByUser(false);
        mDownloadManager.saveDownloadInfoChangedByManual(downloadInfo);
    }

    class DlMgrEventListener implements DlListItemLayout.EventListener {

        public DlMgrEventListener(int pos) {
            position = pos;
        }

        public void onControlClick() {
            DownloadInfo downloadInfo = mDownloadManager.getDownloadInfo(position);

            /// 检查，是否是存在该物料
            File file = new File(downloadInfo.getFileSavePath());

            // A file whose length matches the recorded total counts as complete, whatever state is
            // stored; for example, a LOADING task with a full file is validated and installed
            // here.
            if (file.exists() && file.length() == downloadInfo.getFileLength()) {

                // 校验文件完整性
                if (PackageUtils.checkApkValidity(mContext, file.getAbsolutePath())) {

                    // 校验成功，修改状态
                    downloadInfo.setState(HttpHandler.State.SUCCESS);
                    mDownloadManager.saveDownloadInfoChangedByManual(downloadInfo);
                    // The list refreshes before the installer starts, so the row already shows
                    // success.
                    notifyDataSetChanged();

                    // 安装
                    PackageUtils.installAppAndRunAfterInstall(mContext, file.getAbsolutePath());

                    statisticInstall(downloadInfo);
                } else {

                    // 文件损坏，删除
                    file.delete();
                    Toast.makeText(mContext, "文件损坏", Toast.LENGTH_SHORT).show();

                    setDownloadInfoFailure(downloadInfo);

                    // 刷新
                    notifyDataSetChanged();
                }

                // This stops the state-based handling below from running once a complete-length
                // file has been handled.
                return;
            }

            HttpHandler.State state = downloadInfo.getState();
            LogHelper.d("当前物料下载状态是" + state);

            if (state == HttpHandler.State.WAITING) {

            } else if (state == HttpHandler.State.STARTED || state ==  HttpHandler.State.LOADING) {
                // The pause is flagged as user-initiated before the stop; the failure and resume
                // paths clear this flag again.
                downloadInfo.setIsPausedByUser(true);
                mDownloadManager.stopDownloadSilent(downloadInfo);

            } else if (state == HttpHandler.State.SUCCESS) {

                // 检查文件是被删除
                if (new File(downloadInfo.getFileSavePath()).exists()) {
                    // This is reached when the saved file exists but its length differs from the
                    // recorded total, and it is installed directly.
                    PackageUtils.installAppAndRunAfterInstall(mContext, downloadInfo.getFileSavePath());
                    statisticInstall(downloadInfo);
                } else {
                    setDownloadInfoFailure(downloadInfo);

                    // 提示
                    Toast.makeText(mContext, "文件丢失,请重新下载", Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                }

            } else if (state == HttpHandler.State.FAILURE || state == HttpHandler.State.CANCELLED || downloadInfo.getHandler() == null) {
                // A null handler also leads here, but only for states other than WAITING, STARTED,
                // LOADING and SUCCESS, which are matched earlier.
                downloadInfo.setIsPausedByUser(false);
                // Off Wi-Fi, a toast warns that mobile data is being used; the resume call is the
                // same on both paths.
                if (!NetWorkUtils.isWifiNetworkAvaialble(mContext)) {
                    Toast.makeText(mContext, "正在通过数据流量下载." , Toast.LENGTH_SHORT).show();
                    mDownloadManager.resumeDownloadSilent(downloadInfo, null);
                } else {
                    mDownloadManager.resumeDownloadSilent(downloadInfo, null);
                }
            }
        }

        public boolean onItemLongClick() {

            final DownloadInfo downloadInfo = mDownloadManager.getDownloadInfo(position);

            // Finished or cancelled tasks get no dialog, and returning false leaves the long click
            // unconsumed.
            if (downloadInfo.getState() == HttpHandler.State.SUCCESS || downloadInfo.getState() == HttpHandler.State.CANCELLED) {
                return false;
            }

            // Each long click replaces the stored dialog reference, so dismissCurrentDialog closes
            // only the latest one.
            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCanceledOnTouchOutside(true);
            mDialog.setContentView(R.layout.dlg_dialog);

            TextView textView = mDialog.findViewById(R.id.ido_toolbox_dlmgr_delete_warning);

            Button cancel = mDialog.findViewById(R.id.ido_toolbox_dlmgr_delete_cancel);
            Button ok = mDialog.findViewById(R.id.ido_toolbox_dlmgr_delete_continue);

            // The remaining bytes are the total length minus progress; for example, 10485760 −
            // 5242880 gives "5.0M".
            String size = getMStrbyByte(downloadInfo.getFileLength() - downloadInfo.getProgress());

            textView.setText(mContext.getString(R.string.dlg_remove_download_task_alert, size));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String,String> map = new HashMap<String, String>();
                    map.put("pkg",downloadInfo.getPkg());
                    UMPostUtils.INSTANCE.onEventMap(mContext,"dl_mgr_delete",map);
                    // The button bound to the cancel id records a delete event and removes the
                    // task before closing the dialog.
                    mDownloadManager.removeDownloadSilent(downloadInfo);
                    mDialog.dismiss();

                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button bound to the continue id only closes the dialog.
                    mDialog.dismiss();
                }
            });

            mDialog.show();

            // Returning true consumes the long click once the dialog is shown.
            return true;
        }

        private int position;
    }

    private String getMStrbyByte(long bytes) {
        // The value is divided twice by 1024 to get megabytes with one decimal; for example,
        // 1572864 bytes gives "1.5M".
        return String.format("%.1fM", (float)(bytes/1024.0/1024.0));
    }


    public void dismissCurrentDialog() {

        // Clearing the field after dismissing makes repeated calls do nothing.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
