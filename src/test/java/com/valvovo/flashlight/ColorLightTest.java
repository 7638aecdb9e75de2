/*
 * Tests the colour light's handling of screen brightness. setUp fixes brightness at 100 in
 * automatic mode, so the later restore can be told apart. Each test sets the WRITE_SETTINGS app op
 * through the AppOpsManager shadow. With the op allowed, tapping mode_color_ly starts
 * ColorActivity. That screen raises the system brightness to 255 in manual mode and the window
 * brightness to 1, and pausing it puts back 100 in automatic mode. A touch spreads red until the
 * background is red. Without the op, home asks for the write-settings screen for a result, and a
 * result that comes back with the op now allowed opens the colour screen.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.cybeno.flashlight.R;
import com.valvovo.flashlight.ui.ColorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The colour light. */
@RunWith(RobolectricTestRunner.class)
public class ColorLightTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start(app);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package to the given mode.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private int setting(String name) {
        // Returns -1 when the setting is not present.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void withTheGrantItOpensAtFullBrightnessAndRestoresItOnLeaving() {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        Host.home().get().findViewById(R.id.mode_color_ly).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ColorActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<ColorActivity> controller = Robolectric.buildActivity(ColorActivity.class, intent).setup();
        ColorActivity color = controller.get();
        assertEquals(255, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The window's own brightness is set to full as well as the system setting.
        assertEquals(1f, color.getWindow().getAttributes().screenBrightness, 0.001f);

        View lamp = color.findViewById(R.id.color_layout);
        long now = SystemClock.uptimeMillis();
        // A single down event at 100,100 starts the colour spreading from that point.
        lamp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // the display draws a frame each 10 ms while the colour spreads
        Canvas screen = new Canvas(Bitmap.createBitmap(lamp.getWidth(), lamp.getHeight(), Bitmap.Config.ARGB_8888));
        // 100 frames at 10 ms each give the animation one second of looper time.
        for (int frame = 0; frame < 100; frame++) {
            lamp.draw(screen);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(Color.RED, ((ColorDrawable) lamp.getBackground()).getColor());

        // Pausing alone is enough to restore the earlier brightness and mode.
        controller.pause();
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void withoutItTheSettingsScreenIsAskedForAndAGrantThereOpensIt() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        FlashLightActivity home = Host.home().get();
        home.findViewById(R.id.mode_color_ly).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // The settings screen is started from the home activity for a result, in home's own task.
        assertEquals(0, asked.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result is RESULT_CANCELED yet the colour screen opens, so home decides by the op's
        // mode, not by the result code.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ColorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
