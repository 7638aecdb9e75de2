/*
 * A list row for a download manager that inflates a child layout with an icon, name, control
 * button and progress bar, then fills them from a DownloadInfo in setDownloadInfo. The download
 * state decides the button's label and background. Clicks on the button and long presses on the
 * row are passed to an EventListener, and setEventListener must be called before either can reach
 * it, since that call registers both handlers.
 */
package com.dt.idobox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dt.idobox.R;
import com.dt.idobox.download.DownloadInfo;
import com.lidroid.xutils.http.HttpHandler;

public class DownloadManagerListItemLayout extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receiver of button clicks and row long presses; stays null until setEventListener runs.
     */
    private EventListener mEventListener;
    /**
     * Used as the Glide context in setDownloadInfo; only the one- and two-argument constructors
     * assign it, after they delegate.
     */
    private Context mContext;

    public DownloadManagerListItemLayout(Context context) {
        this(context, null);
        mContext = context;
    }

    public DownloadManagerListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    public DownloadManagerListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so the findViewById lookups below find the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.ido_toolbox_dlmgr_list_item_childs, this, true);
        mIcon = findViewById(R.id.ido_toolbox_dlmgr_item_icon);
        mName = findViewById(R.id.ido_toolbox_dlmgr_item_name);
        mControl = findViewById(R.id.ido_toolbox_dlmgr_item_control);
        mProgress = findViewById(R.id.ido_toolbox_dlmgr_item_progress);
    }

    private ImageView mIcon;
    private TextView mName;
    private Button mControl;
    private ProgressBar mProgress;
    private DownloadInfo mDownloadInfo;

    /**
     * Every child view is overwritten on each call, so a row can be rebound to another download
     * without keeping stale text, icon or progress.
     */
    public void setDownloadInfo(DownloadInfo downloadInfo, RequestOptions options) {
        mDownloadInfo = downloadInfo;
        Glide.with(mContext).load(downloadInfo.getIcon()).apply(options).into(mIcon);
        mName.setText(downloadInfo.getFileName());
        HttpHandler.State state = downloadInfo.getState();
        // A zero file length would divide by zero, so the bar is reset to 0 instead.
        if (mDownloadInfo.getFileLength() != 0) {
            // Percentage rounded up, with the float cast avoiding integer division: 512 of 2048
            // bytes gives 25, while 1 of 300 gives 0.33, which ceil turns into 1.
            mProgress.setProgress((int) Math.ceil((float) mDownloadInfo.getProgress() / mDownloadInfo.getFileLength() * 100));
        } else {
            mProgress.setProgress(0);
        }
        // Cancelled or failed downloads get a continue label and icon. Success shows install and
        // forces the bar to 100 whatever the byte counts. Waiting and all other states use the
        // pause icon with a wait or pause label.
        if (state == HttpHandler.State.CANCELLED || state == HttpHandler.State.FAILURE) {
            mControl.setText("继续");
            mControl.setBackgroundResource(R.drawable.ido_ic_continue);
        } else {
            if (state == HttpHandler.State.SUCCESS) {
                mControl.setText("安装");
                mControl.setBackgroundResource(R.drawable.ido_ic_install);
                mProgress.setProgress(100);
            } else {
                if (state == HttpHandler.State.WAITING) {
                    mControl.setText("等待");
                    mControl.setBackgroundResource(R.drawable.ido_ic_pause);
                } else {
                    mControl.setText("暂停");
                    mControl.setBackgroundResource(R.drawable.ido_ic_pause);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        mEventListener.onControlClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return mEventListener.onItemLongClick();
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
        mControl.setOnClickListener(this);
        // Long presses anywhere on the row go to onItemLongClick, whose return value tells Android
        // whether the press was consumed.
        setOnLongClickListener(this);
    }

    public interface EventListener {
        void onControlClick();

        boolean onItemLongClick();
    }
}
