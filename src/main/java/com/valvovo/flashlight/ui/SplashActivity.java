/*
 * Shows the launch screen and then opens FlashLightActivity. On first run an agreement dialog must
 * be accepted before third-party SDKs start. After that, either a one-second countdown or a
 * polling fallback runs, alongside a splash ad. Ad callbacks, the polling runnable and the
 * countdown all lead into jumpWhenCanClick. That method works with onResume and onPause through
 * canJumpImmediately, so a jump asked for while the activity is paused waits until it resumes.
 * Both runnables share one Handler, which is cleared when the jump happens, and onCreate builds
 * the splash builder and runnable before showSplash can be reached.
 */
package com.valvovo.flashlight.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.zenvivel.dtcommon.privacy.AgreementDialog;
import com.dt.idobox.mgr.ChannelMgr;
import com.zenvivel.switchmodel.SMHolder;
import com.zenvivel.switchmodel.splash.SMSplashCallBack;
import com.zenvivel.switchmodel.splash.SplashViewBuilder;
import com.zenvivel.umlibrary.UMPostUtils;
import com.valvovo.flashlight.ADVConstant;
import com.valvovo.flashlight.FlashLightActivity;
import com.valvovo.flashlight.util.SharedPref;
import com.valvovo.flashlight.util.Utils;
import com.cybeno.flashlight.R;
import com.tools.permissions.library.DOPermissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends FragmentActivity implements DOPermissions.DOPermissionsCallbacks {

    private FrameLayout mContainer;
    private SplashViewBuilder builder;
    /**
     * Runtime permissions handed to DOPermissions in initPermissionAndShowSplash; the array is
     * empty.
     */
    private String[] permissions = {};
    /**
     * Set once the polling runnable has been posted; checked in showSplash.
     */
    private boolean isShowed = false;
    private boolean isIcon = true;
    /**
     * Two-step gate read by jumpWhenCanClick: while false, a call only sets it, and while true, a
     * call opens the home screen. onPause clears it and onResume sets it.
     */
    public boolean canJumpImmediately = false;
    /**
     * Fallback poller built by initRunnable; it reposts itself every 500 ms until count reaches 5.
     */
    private Runnable runnable = null;
    private int count = 0;
    private Handler handler = new Handler();
    /**
     * Countdown for runnableHalfSplash: starting from 2, the jump happens on its second run, about
     * one second after it is first posted.
     */
    private int time = 2;
    private Runnable runnableHalfSplash = null;

    // 记录是否显示了半屏广告
    private boolean isShowHalfSplash = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉信息栏
        setContentView(R.layout.activity_splash);
        mContainer = findViewById(R.id.container);
        // The splash view is built before the agreement check, so the ad container is already set
        // up when showSplash() shows it.
        createSplashBuilder();

        // 从功能图标进入闪光灯首页时需要记录次数
        if (getIntent() != null) {
            // A missing extra counts as an icon launch, because the default is true.
            isIcon = getIntent().getBooleanExtra("isIcon", true);
            Map<String, String> map = new HashMap<>();
            if (isIcon) {
                map.put("splash", "isIcon");
            } else {
                map.put("splash", "noIcon");
            }
            UMPostUtils.INSTANCE.onEventMap(this, "flash_show_in_app", map);
            UMPostUtils.INSTANCE.onEvent(this, "splash_activity_create");
        }

        // The flag is written true only after the agreement is accepted, so declining leaves it
        // false and the dialog comes back on the next launch.
        boolean isFirst = SharedPref.getInstance(this).getBoolean("flashlight_first", false);

        if (!isFirst) {
            String privacyText = "1.友盟SDK(com.umeng):将收集您的设备信息：（电话权限/Mac地址/IMEI/Android ID/IDFA/OPENUDID/GUID/SIM卡IMSI/ICCID/IP/粗略位置）以及应用安装列表和运行中进程，用于进行统计分析服务，提供基础反作弊能力。\n" +
                    "2.存储权限(含SD卡及相册))：用于拍摄的照片保存在手机中。\n" +
                    "3.摄像头权限：为了闪光灯功能可以正常使用，我们将申请摄像头权限，如不授权夜视相机将无法使用。\n" +
                    "4.允许修改系统设置：为了提升用户体验，应用内彩灯功能需要将屏幕调至最亮，我们将申请允许修改系统权限，如不授权彩灯将无法调至最亮。\n" +
                    "5.网络访问权限：用于获取当前网络状态。\n" +
                    "6.获取WiFi状态：用于获取WiFi状态判断网络质量。\n";

            AgreementDialog mDialog = new AgreementDialog(this, privacyText);
            mDialog.setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override
                public void onOkClick() {
                    UMPostUtils.INSTANCE.submitPolicyGrant(getApplication(), true);
                    // SDK start and the stored flag come after the policy grant, so they run only
                    // on acceptance.
                    Utils.initThirdSdk(SplashActivity.this);
                    SharedPref.getInstance(SplashActivity.this).putBoolean("flashlight_first", true);
                    initPermissionAndShowSplash();
                }

                @Override
                public void onUnOKClick() {
                    // Declining does not call showSplash, so neither timer nor ad view is started
                    // on this path.
                    UMPostUtils.INSTANCE.submitPolicyGrant(getApplication(), false);
                    SharedPref.getInstance(SplashActivity.this).putBoolean("flashlight_first", false);
                }
            });
            mDialog.show();
        } else {
            showSplash();
        }

    }

    private void initPermissionAndShowSplash() {
        // permissions is empty, so the permission request is only reached if the library treats an empty
        // set as not granted. Both the granted and denied callbacks continue to showSplash() anyway.
        if (DOPermissions.getInstance().hasPermission(this, permissions)) {
            showSplash();
        } else {
            DOPermissions.getInstance().getPermissions(this, "", 11, permissions);
        }
    }

    /**
     * Starts one of two timers, then creates the ad view, so an ad callback and a timer can both
     * reach jumpWhenCanClick; whichever jumps first clears the Handler.
     */
    private void showSplash() {
        if (ADVConstant.INSTANCE.getMainInteractionOpen(this)) {
            showHalfSplashImg();
        } else {
            // isShowed stops the polling runnable from being posted twice if showSplash() is reached
            // more than once, for example from onCreate and then a permission callback.
            if (!isShowed) {
                isShowed = true;
                handler.postDelayed(runnable, 300);
            }
        }
        // Shown only once the agreement is accepted: an ad callback before that would open the
        // home screen past the dialog.
        SMHolder.Companion.getInstance().getSplash().createSplashView(builder);
    }

    private void createSplashBuilder() {
        initRunnable();
        String umengChannel = ChannelMgr.getUmengChannel(this);
        // The second ad position id is chosen by comparing the channel string with a single value.
        String ttNativePosId = umengChannel.equals("huawei") ? "888616064" : "887747873";
        builder = new SplashViewBuilder(this)
                .setViewGroup(mContainer)
                .setTxNativePosID("4090522978781777")
                .setTtNativePosID(ttNativePosId)
                .setCountDownDuration(3)
                .setCallBack(new SMSplashCallBack() {
                    @Override
                    public void onShow() {}

                    @Override
                    public void onSuccess() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onClick() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onFailed() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onVipClick() {
                        jumpWhenCanClick();
                    }
                })
                .setIsShowVip(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按返回键不能跳过广告
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //屏蔽掉返回键
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 跳转到主页
    private void jumpWhenCanClick() {
        if (canJumpImmediately) {
            Intent intent = new Intent(this, FlashLightActivity.class);
            intent.putExtra("isSplash", true);
            intent.putExtra("isShowHalfSplash", isShowHalfSplash);
            startActivity(intent);
            // Stops the polling and countdown runnables, so they can't jump a second time.
            handler.removeCallbacksAndMessages(null);
            finish();
        } else {
            canJumpImmediately = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A true flag here means a jump was asked for while paused, so it is done now; otherwise
        // the flag is set so the next request jumps at once.
        if (canJumpImmediately) {
            jumpWhenCanClick();
        }
        canJumpImmediately = true;
        UMPostUtils.INSTANCE.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes any request that arrives in the background only arm it, so the
        // home screen is started from onResume.
        canJumpImmediately = false;
        UMPostUtils.INSTANCE.onActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to DOPermissions, which matches it to the request code 11 used in
        // initPermissionAndShowSplash.
        DOPermissions.getInstance().setRequestPermission(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        showSplash();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        showSplash();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources resets the font scale before the superclass handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // setToDefaults resets the whole Configuration, so a system font scale such as 1.3 is
        // replaced by 1 and text here keeps its default size.
        if (res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    private void initRunnable() {
        if (runnable == null) {
            runnable = () -> {
                // The first post is 300 ms after showSplash, and each repost adds 500 ms. So count
                // reaches 5 on the run at about 2300 ms, and the jump happens on the run at about
                // 2800 ms. The flag is forced true first, so this path jumps even if onResume has
                // not armed it.
                if (count >= 5) {
                    canJumpImmediately = true;
                    jumpWhenCanClick();
                } else {
                    ++count;
                    handler.postDelayed(runnable, 500);
                }
            };
        }
    }

    // 显示半屏广告
    private void showHalfSplashImg() {
        try {
            isShowHalfSplash = true;
            // From time 2, the immediate run lowers it to 1 and reposts after 1000 ms, and that
            // second run calls jumpWhenCanClick. If the activity is paused at that moment, the
            // call only arms the flag and onResume does the jump.
            runnableHalfSplash = () -> {
                if (time == 1) {
                    handler.removeCallbacks(runnableHalfSplash);
                    jumpWhenCanClick();
                } else {
                    time--;
                    handler.postDelayed(runnableHalfSplash, 1000);
                }
            };
            handler.post(runnableHalfSplash);
        } catch (Exception e) {
            e.printStackTrace();
            jumpWhenCanClick();
        }
    }

}
