/*
 * Checks the torch on the home screen from the moment the first-run overlay is dismissed.
 * Host.start and Host.backCameraWithFlash run before each test, and Host.home gives a controller
 * over a set-up FlashLightActivity. The switch toggles the torch, which Host.torchOn reads back,
 * and the battery-life text and tap sound follow it. A battery broadcast rewrites the estimate. A
 * first back press turns the torch off and only a second one finishes the activity. The overlay
 * stays hidden on a later launch.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cybeno.flashlight.R;
import com.valvovo.flashlight.ui.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The torch on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TorchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start(app);
        Host.backCameraWithFlash(app);
    }

    @Test
    public void switchTurnsTheTorchOnAndOffAndBackClosesItFirst() {
        ActivityController<FlashLightActivity> controller = Host.home();
        FlashLightActivity home = controller.get();
        View overlay = home.findViewById(R.id.first_lyt);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        View button = home.findViewById(R.id.ib_switch);
        TextView time = home.findViewById(R.id.tv_battery_life);
        button.performClick();
        // One second of main-looper time lets delayed work after the tap finish before the torch
        // state is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(Host.torchOn());
        // 75 % lights the torch for 75 minutes
        assertEquals(View.VISIBLE, time.getVisibility());
        // 75 minutes is split into hours and minutes, 1 h and 15 min, so both arguments are
        // strings.
        assertEquals(home.getString(R.string.remaining_battery_can_time_HMs, "1", "15"), time.getText().toString());
        MainFragment fragment = (MainFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The SoundPool is private, so it is read by reflection under the name mSoundPool;
        // renaming that field breaks the test.
        SoundPool sounds = ReflectionHelpers.getField(fragment, "mSoundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.tap));

        // under an hour the text gives minutes alone
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30));
        // Idling delivers the sticky broadcast. Level 30 gives 30 minutes, so the
        // hours-and-minutes format gives way to the minutes-only one, and the battery label
        // becomes "30%".
        ShadowLooper.idleMainLooper();
        assertEquals(home.getString(R.string.remaining_battery_can_time_Ms, "30"), time.getText().toString());
        assertEquals("30%", ((TextView) home.findViewById(R.id.battery_txt)).getText().toString());

        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(Host.torchOn());
        // Switching off hides the estimate instead of leaving the last value on screen.
        assertEquals(View.GONE, time.getVisibility());

        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With the torch lit again, the first back press must only turn it off and keep the
        // activity open.
        pressBack(home);
        assertFalse(Host.torchOn());
        assertFalse(home.isFinishing());
        pressBack(home);
        assertTrue(home.isFinishing());

        // the first-run overlay shows once only
        controller.pause().stop().destroy();
        // A fresh home screen after the old one is destroyed must keep the overlay hidden, so the
        // dismissal has to outlive the activity.
        assertEquals(View.GONE, Host.home().get().findViewById(R.id.first_lyt).getVisibility());
    }

    /**
     * Sends both halves of a key press, because a handler may act on either the down or the up
     * event.
     */
    private static void pressBack(FlashLightActivity home) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
