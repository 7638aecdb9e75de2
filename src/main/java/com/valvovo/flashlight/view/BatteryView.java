/*
 * Shows the battery percentage as text and as a level image, both driven by ACTION_BATTERY_CHANGED
 * broadcasts. The receiver runs only between registerBatteryReceiver and
 * unregisterBatteryReceiver. The child views are looked up in onFinishInflate, so they must exist
 * before the first broadcast arrives. Each broadcast clamps the level, updates the text and
 * notifies the listener only when the level changed, and swaps the image only when the chosen
 * drawable differs from the last one.
 */
package com.valvovo.flashlight.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybeno.flashlight.R;

/**
 * 描述：电池电量统计
 * <p/>
 */
public class BatteryView extends LinearLayout {
    private Context mAppContext;

    private TextView mTextView;
    private ImageView mImageView, batteryFlashImg;
    /**
     * 当前电量
     */
    private int mCurBattery;
    /**
     * 上一次动画资源ID
     */
    private int mLastResId = -1;

    private boolean mflag;
    private int mLastValue = -1;
    private Typeface mTypeface;
    private AnimationDrawable rocketAnimation;


    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The receiver is registered and unregistered on this same application context, so both
        // calls must be made on the same view instance.
        mAppContext = context.getApplicationContext();
        LayoutInflater.from(mAppContext).inflate(R.layout.battery_layout, this, true);
    }


    /**
     * Only the framework's attach handling; the battery receiver is registered only through
     * registerBatteryReceiver.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTextView = findViewById(R.id.battery_txt);
        mImageView = findViewById(R.id.battery_img);

        batteryFlashImg = findViewById(R.id.battery_flash_img);
    }

    private IntentFilter mFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // 电池电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Clamps the level to 0..100: a missing extra gives 0, and a reading of 120 would
                // become 100.
                level = Math.max(level, 0);
                level = Math.min(level, 100);
                mCurBattery = level;
                // A full battery counts as charging, so the flash icon stays visible while the
                // device is plugged in at 100%.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;

                boolean levelChanged;
                // mLastValue starts at -1, so the first broadcast always sets the text and
                // notifies the listener.
                if (level != mLastValue) {
                    levelChanged = true;
                    mTextView.setText(level + "%");
                    mTextView.setTextColor(Color.parseColor("#000000"));
                    mTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                } else {
                    levelChanged = false;
                }

                if (null != mOnBatteryChangeListener && levelChanged) {
                    mOnBatteryChangeListener.onBatteryChange(level);
                }

                batteryFlashImg.setVisibility(isCharging ? View.VISIBLE : View.GONE);

                int resId = 0;
                // Charging below 100 shows the animation whatever the level is. Charging at 100
                // falls through to battery_4. A level of 0 while not charging matches no branch,
                // so resId stays 0 and the background is cleared.
                if ((isCharging && level != 100)) {
                    resId = R.drawable.battery_anim;
                } else if (level > 0 && level < 25) {
                    resId = R.drawable.battery_1;
                } else if (level >= 25 && level < 50) {
                    resId = R.drawable.battery_2;
                } else if (level >= 50 && level < 75) {
                    resId = R.drawable.battery_3;
                } else if (level >= 75 && level <= 100) {
                    resId = R.drawable.battery_4;
                }

                // A running animation is stopped before its drawable is replaced, and a new one is
                // started only after it is set. mLastResId starts at -1, so the first broadcast
                // always sets an image.
                if (mLastResId != resId) {
                    if (mLastResId == R.drawable.battery_anim) {
                        ((AnimationDrawable) mImageView.getBackground()).stop();
                    }
                    mImageView.setBackgroundResource(resId);
                    if (resId == R.drawable.battery_anim) {
                        ((AnimationDrawable) mImageView.getBackground()).start();
                    }
                }
                mLastValue = level;
                mLastResId = resId;
            }
        }
    };

    public int getCurBattery() {
        return mCurBattery;
    }

    /**
     * 注册电池电量广播
     */
    public void registerBatteryReceiver() {
        mAppContext.registerReceiver(mBatteryReceiver, mFilter);
    }

    /**
     * 注销电池电量广播
     */
    public void unregisterBatteryReceiver() {
        mAppContext.unregisterReceiver(mBatteryReceiver);
    }

    public interface OnBatteryChangeListener {
        /**
         * 电池电量变化回调接口
         *
         * @param battery
         */
        public void onBatteryChange(int battery);
    }

    //电量变化的接口监听对象
    private OnBatteryChangeListener mOnBatteryChangeListener;



    /**
     * 为电池数字设置字体
     *
     * @param typeface
     */
    public void setTypeface(Typeface typeface) {
        // Before inflation finishes the text view is still null, so only a redraw is requested.
        if (null != mTextView) {
            mTextView.setTypeface(typeface);
        }
        postInvalidate();
    }

    /**
     * Only one listener is kept: a later call replaces it, and null stops the callbacks.
     */
    public void setOnBatteryChangeListener(OnBatteryChangeListener lsn) {
        mOnBatteryChangeListener = lsn;
    }
}
