package com.valvovo.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.util.Size;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.valvovo.flashlight.util.SharedPref;
import com.zenvivel.switchmodel.SMHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a device and Android give the app, done for Robolectric: androidx.startup's provider (which
 * Robolectric doesn't create), sound files that play, a battery at 75%, a back camera with a flash,
 * and the local switch config of the ad stand-in.
 */
public final class Host {

    private Host() {
    }

    public static void start(Application app) {
        // One app process per test, though Robolectric keeps the JVM's: the app's singletons must
        // not hold an earlier test's files, nor ProcessLifecycleOwner its observers and activities.
        ReflectionHelpers.setStaticField(SharedPref.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots of an earlier app's folders
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        LifecycleRegistry registry = (LifecycleRegistry) owner.getLifecycle();
        Object appObserver = ReflectionHelpers.callInstanceMethod(app, "getLifecycleObserver");
        List<LifecycleObserver> stale = new ArrayList<>();
        for (Map.Entry<LifecycleObserver, ?> entry : (Iterable<Map.Entry<LifecycleObserver, ?>>) ReflectionHelpers.getField(registry, "observerMap")) {
            if (entry.getKey() != appObserver) stale.add(entry.getKey());
        }
        stale.forEach(registry::removeObserver);
        ReflectionHelpers.setField(owner, "startedCounter", 0);
        ReflectionHelpers.setField(owner, "resumedCounter", 0);
        ReflectionHelpers.setField(owner, "pauseSent", true);
        ReflectionHelpers.setField(owner, "stopSent", true);
        if (registry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) registry.setCurrentState(Lifecycle.State.CREATED);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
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
        // the same camera as camera2 (CameraX) sees it
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // the HAL's formats: 0x21 BLOB (JPEG), 0x22 IMPLEMENTATION_DEFINED (PRIVATE), 0x23 YCbCr_420_888
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[]{new Size(1920, 1440), new Size(1920, 1080), new Size(1280, 960), new Size(640, 480),
                new Size(320, 240)}) {
            streams.addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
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
