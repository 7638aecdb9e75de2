/*
 * Drives the flashlight's main screen. A switch toggles the camera LED through LedManager, mode
 * buttons open the color, SOS, camera and about screens, and a text overlay estimates the
 * remaining light time from the battery level. LedManager is rebuilt in onResume and closed and
 * released in onPause, so LED calls check for null and isRelease first. Each LED on or off runs a
 * sector frame animation and then sends a message to mHandler, which fades the battery text in
 * through showAnim or out through missAnim. Camera permissions pass through an explanation popup
 * and DOPermissions, whose results return through onPermissionsGranted.
 */
package com.valvovo.flashlight.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvivel.view.PermissionAlertPopWin;
import com.zenvivel.dtcommon.utils.PopwindowsManager;
import com.zenvivel.umlibrary.UMPostUtils;
import com.valvovo.flashlight.manager.GlobalConfig;
import com.valvovo.flashlight.util.AppUtils;
import com.valvovo.flashlight.util.LedManager;
import com.valvovo.flashlight.util.SpfresUtils;
import com.valvovo.flashlight.view.BatteryView;
import com.cybeno.flashlight.R;
import com.idoabout.body.AboutActivity;
import com.tools.permissions.library.DOPermissions;

import java.util.List;

public class MainFragment extends Fragment implements View.OnClickListener, BatteryView.OnBatteryChangeListener, DOPermissions.DOPermissionsCallbacks {
    /**
     * Message codes handled by mHandler: MSG_SHOW_ANIM is sent by openLedAnim and MSG_MISS_ANIM by
     * closeLedAnim.
     */
    private static final int MSG_SHOW_ANIM = 0;
    private static final int MSG_MISS_ANIM = 1;
    private FrameLayout frameLayout ;

    private static final String HAS_UPDATE = "HasUpdate";

    /**
     * Implemented by the host activity, picked up in onAttach; onResume asks it whether the LED
     * should be lit as soon as the screen resumes.
     */
    public interface MainFragmentStateListener {
        public abstract boolean shouldOpenLed();
    }

    private Activity mContext;
    private LinearLayout mModeBoxLy;
    private ImageButton ibSwitch;
    private BatteryView mBatteryView;
    private LedManager mLedManager;
    private RelativeLayout rlPreviewHolder;
    private ImageView mSectorImg;
    private TextView tvBatteryLife;
    /**
     * True while the sector animation is in its shown state; it stops openLedAnim and closeLedAnim
     * from replaying the same transition twice in a row.
     */
    private boolean isShowSector;
    private Typeface enTypeface;
    private SharedPreferences mfSharedPreferences;
    private MainFragmentStateListener mStateListener;
    private LinearLayout mModePhotoLy, mModeColorLy, mModeSoSLy;

    /**
     * Permission set for the camera mode below API 33, where photo storage still goes through
     * external-storage read and write.
     */
    private String[] mCameraStoragePers = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Permission set for API 33 and up, where READ_MEDIA_IMAGES takes the place of the
     * external-storage permissions.
     */
    private String[] mCameraStoragePersTo13 = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES
    };


    /**
     * Created on the fragment's construction thread, normally the main thread, so showAnim and
     * missAnim run where views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_ANIM: {
                    showAnim();
                    break;
                }
                case MSG_MISS_ANIM: {
                    missAnim();
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Turns the LED on. It is posted from onResume and from openFlashLight, and each post goes
     * through the null and isRelease checks in setLedState.
     */
    private Runnable mOpenRunnable = new Runnable() {
        @Override
        public void run() {
            setLedState(true);
        }
    };


    private BatteryManager bm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the typeface loaded here is ready when the battery views
        // are bound.
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Up to 10 simultaneous streams on the system audio stream; the tap sound itself is loaded
        // later, in onResume.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM,5);
        GlobalConfig.CHANNEL_NAME = AppUtils.getMetaValue(getActivity(), "UMENG_CHANNEL");
        loadType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences file named after this class. It is private to the app.
        mfSharedPreferences = getActivity().getSharedPreferences(MainFragment.class.getName(), Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        rlPreviewHolder = view.findViewById(R.id.rl_preview_holder);

        ibSwitch = view.findViewById(R.id.ib_switch);

        mSectorImg = view.findViewById(R.id.bpb_battery_indicator);
        ibSwitch.setOnClickListener(this);

        tvBatteryLife = view.findViewById(R.id.tv_battery_life);
        // The typeface is applied only when loadType produced one.
        if (enTypeface != null) tvBatteryLife.setTypeface(enTypeface);
        mBatteryView = view.findViewById(R.id.battery_layout);
        if (enTypeface != null) mBatteryView.setTypeface(enTypeface);
        mModeBoxLy = view.findViewById(R.id.mode_box_ly);
        mModeBoxLy.setOnClickListener(this);
        // mBoxImg and mode_box_img both refer to the same view: mBoxImg receives the about
        // selector in onResume, and mode_box_img receives the pressed and normal states.
        mBoxImg = view.findViewById(R.id.mode_box_img);
        mode_color_img = view.findViewById(R.id.mode_color_img);
        mode_sos_img = view.findViewById(R.id.mode_sos_img);
        mode_photo_img = view.findViewById(R.id.mode_photo_img);
        mode_box_img = view.findViewById(R.id.mode_box_img);

        firstFrameLayout = view.findViewById(R.id.first_lyt);
        frameLayout = view.findViewById(R.id.fragment_layout);
        // First-run hint overlay. It is shown while the stored flag is false, and one tap hides it
        // and stores true, so it never shows again.
        if(!SpfresUtils.getIsFirst(mContext)){
            firstFrameLayout.setVisibility(View.VISIBLE);
            firstFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstFrameLayout.setVisibility(View.GONE);
                    SpfresUtils.saveIsFirst(mContext, true);
                }
            });
        }else{
            firstFrameLayout.setVisibility(View.GONE);
        }
        mModeColorLy = view.findViewById(R.id.mode_color_ly);
        mModeColorLy.setOnClickListener(this);
        mModeSoSLy = view.findViewById(R.id.mode_sos_ly);
        mModeSoSLy.setOnClickListener(this);
        mModePhotoLy = view.findViewById(R.id.mode_photo_ly);
        mModePhotoLy.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener stays null when the activity does not implement the interface, and onResume
        // then skips the auto-open path.
        if (activity instanceof MainFragmentStateListener) {
            mStateListener = (MainFragmentStateListener) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Variant of showAnim that makes the text visible only when the fade-in starts, rather than
     * before the animation is loaded.
     */
    private Runnable mAnimShowRunnable = new Runnable() {
        @Override
        public void run() {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.electric_txt_show_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // 动画开始时，设置可见
                    tvBatteryLife.setVisibility(View.VISIBLE);
                    // setBatteryString writes only to a visible view, so the text is computed
                    // after the visibility change above.
                    calBatteryTimeForFlashLight(mBatteryView.getCurBattery());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            tvBatteryLife.clearAnimation();
            tvBatteryLife.setAnimation(animation);
            animation.start();
        }
    };

    /**
     * Same fade-out as missAnim: when the animation ends, the text is cleared and the view removed
     * from layout.
     */
    private Runnable mAnimMissRunnable = new Runnable() {
        @Override
        public void run() {
            final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.electric_txt_miss_anim);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tvBatteryLife.setText("");
                    tvBatteryLife.setVisibility(View.GONE);
                }
            });
            tvBatteryLife.clearAnimation();
            tvBatteryLife.setAnimation(animation);
            animation.start();
        }
    };

    private SoundPool mSoundPool;
    private int mSoundID;
    private ImageView mBoxImg;
    private ImageView mode_color_img;
    private ImageView mode_sos_img;
    private ImageView mode_photo_img;
    private ImageView mode_box_img;
    private FrameLayout firstFrameLayout;
    /**
     * Builds a fresh LedManager bound to the preview holder. Any exception marks the device as
     * having no usable LED, and mLedManager then keeps its previous value, which may be an
     * instance already released.
     */
    private void initFlash() {
        try {
            mLedManager = LedManager.createLedManager(getActivity(), rlPreviewHolder);
            GlobalConfig.IS_SUPPORT_LED = true;
        } catch (Exception e) {
            GlobalConfig.IS_SUPPORT_LED = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mBoxImg.setBackgroundResource(R.drawable.about_btn_selector);
        // Rebuilt on every resume because onPause releases the manager.
        initFlash();

        // Resets the three mode buttons to their unpressed look after returning from a mode
        // screen.
        mode_sos_img.setBackgroundResource(R.drawable.btn_2_nomal);
        mode_color_img.setBackgroundResource(R.drawable.btn_1_nomal);
        mode_photo_img.setBackgroundResource(R.drawable.btn_3_nomal);

        if (mStateListener != null && mStateListener.shouldOpenLed() && GlobalConfig.IS_SUPPORT_LED) {
            // Posted to the view rather than run directly, so the LED opens once the preview
            // holder is attached.
            rlPreviewHolder.post(mOpenRunnable);

        }else{
            // When the LED is not lit, the sector graphic and battery text are reset to their off
            // state, so they do not reflect a light that is no longer on.
            if(mLedManager == null || !mLedManager.isLedOpen()){
                mSectorImg.clearAnimation();
                mSectorImg.setBackgroundResource(R.drawable.sunshine_gone);
                tvBatteryLife.clearAnimation();
                tvBatteryLife.setVisibility(View.GONE);
            }
        }

        // SOS drives the LED, so its button is usable only when initFlash succeeded.
        if (!GlobalConfig.IS_SUPPORT_LED){
            mModeSoSLy.setEnabled(false);
        }else{
            mModeSoSLy.setEnabled(true);
        }
        mBatteryView.setOnBatteryChangeListener(this);
        // Loaded again on each resume, and the returned ID replaces the previous one used by
        // openFlashLight.
        mSoundID = mSoundPool.load(getActivity(), R.raw.tap,1);
        // Paired with unregisterBatteryReceiver in onPause, so battery updates arrive only while
        // the fragment is resumed.
        mBatteryView.registerBatteryReceiver();
    }

    private void loadType() {
        enTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/flash_en.ttf");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Switches the light off and runs the close animation while the manager is still usable,
        // before it is released below.
        setLedState(false);
        if (mLedManager != null && !mLedManager.isRelease()) {
            mLedManager.closeAll();
            mLedManager.release();
        }
        mBatteryView.unregisterBatteryReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSoundPool.release();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Routes taps from the power switch and the four mode buttons; each mode branch marks its
        // own button pressed and the others normal.
        switch (v.getId()) {
            case R.id.ib_switch:
                openFlashLight();
                break;
            case R.id.mode_box_ly:
                intent = new Intent(mContext, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("icpnum", "京ICP备17043845号-15A");
                mContext.startActivity(intent);
                UMPostUtils.INSTANCE.onEvent(getActivity(),"about_click");
                mode_color_img.setBackgroundResource(R.drawable.btn_1_nomal);
                mode_sos_img.setBackgroundResource(R.drawable.btn_2_nomal);
                mode_photo_img.setBackgroundResource(R.drawable.btn_3_nomal);
                mode_box_img.setBackgroundResource(R.drawable.btn_5_press);
                break;
            case R.id.mode_color_ly:

                // The color mode needs the special write-settings grant. Without it, the system
                // settings page for this package opens with request code 11, and onActivityResult
                // checks the grant again.
                if (!Settings.System.canWrite(getActivity())) {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(settingsIntent, 11);
                    //1.申请权限 - 特殊权限 Manifest.permission.WRITE_SETTINGS
                } else {
                    //2.Settings.System.canWrite(getActivity()) 已被授权
                    jumpColorActivity();
                }
                break;
            case R.id.mode_sos_ly:
                // SOSActivity is started first; then, if the LED is supported, the steady light is
                // turned off and SOS is toggled on or off.
                startActivity(new Intent(getActivity(), SOSActivity.class));
                mode_color_img.setBackgroundResource(R.drawable.btn_1_nomal);
                mode_sos_img.setBackgroundResource(R.drawable.btn_2_press);
                mode_photo_img.setBackgroundResource(R.drawable.btn_3_nomal);
                mode_box_img.setBackgroundResource(R.drawable.btn_5_nomal);


                if (!GlobalConfig.IS_SUPPORT_LED) return;
                if (mLedManager != null && mLedManager.isLedOpen())
                    setLedState(false);

                // Toggles SOS when a manager exists: it starts only on an unreleased manager, and
                // otherwise it stops and the SOS button returns to normal.
                if (mLedManager != null && !mLedManager.isSosWorking()) {
                    if (mLedManager != null && !mLedManager.isRelease()) {
                        mLedManager.openSos();
                        mode_sos_img.setBackgroundResource(R.drawable.btn_2_press);
                    }
                } else {
                    if (mLedManager != null && !mLedManager.isRelease()) mLedManager.closeSos();
                    mode_sos_img.setBackgroundResource(R.drawable.btn_2_nomal);

                }


                break;
            case R.id.mode_photo_ly:
                // Picks the permission set by API level; TIRAMISU is API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestCameraPermissions(mCameraStoragePersTo13);
                } else {
                    requestCameraPermissions(mCameraStoragePers);
                }
                break;
            default:
                break;
        }
    }

    private void requestCameraPermissions(String[] permissions) {
        // With every permission already held, the camera screen opens at once. Otherwise an
        // explanation popup comes first, and only on agree is the system request made, with
        // request code 0x16.
        if (!DOPermissions.getInstance().hasPermission(requireContext(), permissions)) {


            PopwindowsManager.getInstance().showPermissionPopWin(requireActivity(),
                    "相机权限：用于打开夜视相机时拍摄照片，为了保证功能正常运行，请在系统权限提示窗口选择同意。\n\n" +
                            "存储权限：用于拍摄照片后，将照片保存到本地，为了保证功能正常运行，请在系统权限提示窗口选择同意或允许。",
                    new PermissionAlertPopWin.onClickCallback() {
                        @Override
                        public void onClickAgree() {
                            PopwindowsManager.getInstance().dismissPermissionPopWin();
                            DOPermissions.getInstance().getPermissions(MainFragment.this.requireActivity(),
                                    "夜视相机功能需要相机权限!", 0x16, permissions);
                        }
                    });

        } else {
            jumpCameraActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 系统设置页不返回结果码，直接检查是否已授权
        if (requestCode == 11) {
            if (Settings.System.canWrite(getActivity())){
                jumpColorActivity();
            } else {
                Toast.makeText(requireContext(), "此功能需要修改系统设置才可使用", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Toggle for the power switch. A running SOS is stopped first, so the switch always means
     * steady light. The tap sound plays in both branches.
     */
    private void openFlashLight() {
        UMPostUtils.INSTANCE.onEvent(getActivity(),"flashlight");
        if (mLedManager != null && mLedManager.isSosWorking()) mLedManager.closeSos();
        if (mLedManager != null && !mLedManager.isLedOpen()) {
            mSoundPool.play(mSoundID,1.0f,1.0f,1,0,1.0f);
            // Removes any pending open before queueing a new one, so repeated taps do not stack
            // several opens.
            mHandler.removeCallbacks(mOpenRunnable);
            mHandler.postAtTime(mOpenRunnable,500);
        }else{
            mSoundPool.play(mSoundID,1.0f,1.0f,1,0,1.0f);
            setLedState(false);
        }
    }

    /**
     * Marks the camera button pressed, logs the event, then closes and releases the LedManager
     * before PhotoActivity starts. The next onResume builds it again.
     */
    private void jumpCameraActivity() {
        mode_color_img.setBackgroundResource(R.drawable.btn_1_nomal);
        mode_sos_img.setBackgroundResource(R.drawable.btn_2_nomal);
        mode_photo_img.setBackgroundResource(R.drawable.btn_3_press);
        mode_box_img.setBackgroundResource(R.drawable.btn_5_nomal);
        UMPostUtils.INSTANCE.onEvent(getActivity(),"camera");
        if (mLedManager != null && !mLedManager.isRelease()) {
            mLedManager.closeAll();
            mLedManager.release();
        }
        // IS_SUPPORT_LED still holds the result of the last initFlash, so the camera screen opens
        // only on devices where the LED manager could be created.
        if (GlobalConfig.IS_SUPPORT_LED) {
            startActivity(new Intent(getActivity(), PhotoActivity.class));
            mContext.overridePendingTransition(R.anim.in_from_right, R.anim.out_by_hold_on);
        }
    }

    private void jumpColorActivity() {

        // Marks the color button pressed. mode_box_img is set twice, and the later call wins,
        // leaving it at btn_5_nomal.
        mode_color_img.setBackgroundResource(R.drawable.btn_1_press);
        mode_sos_img.setBackgroundResource(R.drawable.btn_2_nomal);
        mode_photo_img.setBackgroundResource(R.drawable.btn_3_nomal);
        mode_box_img.setBackgroundResource(R.drawable.btn_4_nomal);
        mode_box_img.setBackgroundResource(R.drawable.btn_5_nomal);

        UMPostUtils.INSTANCE.onEvent(getActivity(),"color_light");
        startActivity(new Intent(getActivity(), ColorActivity.class));
        mContext.overridePendingTransition(R.anim.in_from_right, R.anim.out_by_hold_on);
    }

    /**
     * Public, so the host activity can drive it too. The switch background changes only when the
     * manager is usable, but the sector and text animations run either way, and their own
     * isShowSector guard keeps them from repeating.
     */
    public void setLedState(boolean open) {
        if (open) {
            if (mLedManager != null && !mLedManager.isRelease()) {
                mLedManager.openLed();
                ibSwitch.setBackgroundResource(R.drawable.button_press);
            }
            openLedAnim();
        } else {
            if (mLedManager != null && !mLedManager.isRelease()) {
                mLedManager.closeLed();
                ibSwitch.setBackgroundResource(R.drawable.button_normal);
            }
            closeLedAnim();
        }
    }

    @Override
    public void onBatteryChange(int curBattery) {
        updateBattery(curBattery);
    }

    private void updateBattery(int curBattery) {
        calBatteryTimeForFlashLight(curBattery);
    }

    /**
     * 计算手电可以使用的时间(单位：分钟)
     */
    private void calBatteryTimeForFlashLight(int curBattery) {
        // Treats each battery percent as one minute: curValue is in seconds, so hour = curBattery
        // / 60 and minute = curBattery % 60. For example, 75 gives 4500 s, which is 1 hour 15
        // minutes, and 45 gives 0 hours 45 minutes.
        long curValue = curBattery * 60;
        try {
            long hour = (curValue) / 60 / 60;
            long minute = (curValue) / 60 % 60;
            setBatteryString(hour, minute);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBatteryString(long hour, long minute) {
        // The text is built only while the view is visible, so battery updates do nothing while
        // the overlay is hidden.
        if (tvBatteryLife.getVisibility() == View.VISIBLE) {
            SpannableString spannableString = null;
            if (hour == 0) {
                String finalStr;
                // The plural string is chosen when minute is above 1, and the singular one for 0
                // or 1.
                if (minute > 1) {
                    finalStr = getString(R.string.remaining_battery_can_time_Ms, minute + "");
                } else {
                    finalStr = getString(R.string.remaining_battery_can_time_M, minute + "");
                }

                // 改变文字的大小和颜色
                spannableString = new SpannableString(finalStr);
                // Finds the minute number inside the formatted text so that only those digits are
                // doubled in size and colored.
                int minuteFirst = finalStr.indexOf(minute + "");
                int minuteLast = minuteFirst + (minute + "").length();

                //RelativeSizeSpan：相对大小（文本字体）
                spannableString.setSpan(new RelativeSizeSpan(2f), minuteFirst, minuteLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //ForegroundColorSpan：前景色
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff4851")), minuteFirst, minuteLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                String finalStr;
                if (minute > 1) {
                    finalStr = getString(R.string.remaining_battery_can_time_HMs, hour + "", minute + "");
                } else {
                    finalStr = getString(R.string.remaining_battery_can_time_HM, hour + "", minute + "");
                }
                spannableString = new SpannableString(finalStr);

                // The hour span uses the first occurrence of its digits. The minute span uses the
                // last occurrence of its digits, so equal numbers such as 1 and 1 get separate
                // spans.
                int hourFirst = finalStr.indexOf(hour + "");
                int hourLast = hourFirst + (hour + "").length();
                int minuteFirst = finalStr.lastIndexOf(minute + "");
                int minuteLast = minuteFirst + (minute + "").length();

                spannableString.setSpan(new RelativeSizeSpan(2f), hourFirst, hourLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#df1a8b")), hourFirst, hourLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(2f), minuteFirst, minuteLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#df1a8b")), minuteFirst, minuteLast, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvBatteryLife.setText(spannableString);
        }
    }

    private void openLedAnim() {
        // Returns at once while the sector is already shown.
        if(isShowSector) return;

        mSectorImg.setBackgroundResource(R.drawable.anim_sector_show);
        // The background set just above is an animation-list drawable, so it can be cast and
        // started.
        AnimationDrawable ad = (AnimationDrawable) mSectorImg.getBackground();
        ad.start();
        // showAnim is reached only through this message, handled by mHandler.
        mHandler.sendEmptyMessageAtTime(MSG_SHOW_ANIM, 500);
        isShowSector = true;
    }

    private void closeLedAnim() {
        // Returns at once unless the sector is currently shown.
        if(isShowSector == false) return;

        mSectorImg.setBackgroundResource(R.drawable.anim_sector_dismiss);
        AnimationDrawable ad = (AnimationDrawable) mSectorImg.getBackground();
        ad.start();
        // missAnim is reached only through this message, handled by mHandler.
        mHandler.sendEmptyMessageAtTime(MSG_MISS_ANIM, 150);
        isShowSector = false;
    }

    /**
     * 打开手电提示在预览图上加上剩余电量动画
     */
    public void showAnim() {
        // Made visible before the calculation, because setBatteryString skips views that are not
        // visible.
        tvBatteryLife.setVisibility(View.VISIBLE);
        calBatteryTimeForFlashLight(mBatteryView.getCurBattery());
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.electric_txt_show_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        // Clears any running fade before attaching the new one, so a show that interrupts a miss
        // is not undone when the older animation ends.
        tvBatteryLife.clearAnimation();
        tvBatteryLife.setAnimation(animation);
        animation.start();
    }

    /**
     * 关闭手电隐藏在预览图上加上剩余电量动画
     */
    public void missAnim() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.electric_txt_miss_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the text when the fade ends means the next showAnim always rebuilds it
                // from the current battery level.
                tvBatteryLife.setText("");
                tvBatteryLife.setVisibility(View.GONE);
            }
        });
        // Replaces any running fade-in, so a quick on and off does not leave the text visible.
        tvBatteryLife.clearAnimation();
        tvBatteryLife.setAnimation(animation);
        animation.start();
    }

    /**
     * 返回键处理：关闭led或sos
     *
     * @return 是否已处理
     */
    public boolean onMainKeyDown() {
        // The steady light is handled before SOS, and one back press turns off only one of them.
        // Returning true tells the caller the key was used.
        if (mLedManager != null && mLedManager.isLedOpen()) {
            // 关闭led
            setLedState(false);
            return true;
        }
        if (mLedManager != null && mLedManager.isSosWorking()) {
            // 关闭Sos
            mLedManager.closeSos();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to DOPermissions along with this fragment, which implements its
        // callback interface.
        DOPermissions.getInstance().setRequestPermission(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // 0x16 is the camera request made in requestCameraPermissions. Code 33 rebuilds the LedManager and then
        // toggles the light.
        if (requestCode == 0x16) {
            jumpCameraActivity();
        } else if (requestCode == 33) {
            // initFlash runs before openFlashLight, because the toggle in openFlashLight acts on
            // the LED only through a non-null mLedManager.
            initFlash();
            openFlashLight();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
