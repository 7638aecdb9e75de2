package com.valvovo.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;

import androidx.startup.InitializationProvider;

import com.valvovo.flashlight.util.SharedPref;
import com.zenvivel.switchmodel.SMHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a device and Android give the app, done for Robolectric: androidx.startup's provider (which
 * Robolectric doesn't create), sound files that play, a battery at 75%, a back camera with a flash,
 * and the local switch config of the ad stand-in.
 */
public final class Host {

    private Host() {
    }

    public static void start(Application app) {
        // One app process per test: the app's singletons must not hold an earlier test's files.
        ReflectionHelpers.setStaticField(SharedPref.class, "instance", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5100, 0));
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 75)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public static void backCameraWithFlash(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();
    }

    /** Whether the back camera's flash is lit. */
    public static boolean torchOn() {
        Camera camera = Camera.open();
        boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
        camera.release();
        return on;
    }

    /** The home screen, as the splash opens it after consent. */
    public static ActivityController<FlashLightActivity> home() {
        return Robolectric.buildActivity(FlashLightActivity.class).setup();
    }

    /** Opens an ad switch (ADVConstant's keys) with the Toutiao source. */
    public static void openSwitch(Context context, String key) {
        context.getSharedPreferences(SMHolder.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, "TT").commit();
    }
}
