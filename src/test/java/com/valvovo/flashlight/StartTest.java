/*
 * Walks the launch path with Robolectric, from SplashActivity through its consent dialog to
 * FlashLightActivity. Each test first runs Host.start on the shared application, then uses
 * launchToDialog to reach the dialog with the splash still open. Accepting must store the
 * flashlight_first flag, report UMConfigure as initialised, start the home screen exactly once
 * with the splash extras, and let a later launch skip the dialog. Declining must store the flag as
 * false and start nothing, even after the splash's delayed work has run.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.cybeno.flashlight.R;
import com.umeng.commonsdk.UMConfigure;
import com.valvovo.flashlight.ui.SplashActivity;
import com.valvovo.flashlight.util.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The start chain from the launcher to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Robolectric's application for the running test; preferences, toasts and started activities
     * are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start(app);
    }

    /**
     * setup() takes the splash through create, start and resume, so the dialog must already be
     * showing; a splash that is not finishing means it waits for an answer instead of moving on.
     */
    private AlertDialog launchToDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(splash.isFinishing());
        return dialog;
    }

    @Test
    public void acceptOpensTheHomeScreenOnceAndALaterLaunchSkipsTheDialog() {
        AlertDialog dialog = launchToDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before any assertion reads its
        // effects.
        ShadowLooper.idleMainLooper();
        // The default false makes this fail when the key was never written.
        assertTrue(SharedPref.getInstance(app).getBoolean("flashlight_first", false));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(UMConfigure.getInitStatus());

        // getNextStartedActivity removes the intent it returns, so the later null check only sees
        // starts made after this one.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(FlashLightActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("isSplash", false));
        // The default true means only an extra explicitly set to false passes.
        assertFalse(home.getBooleanExtra("isShowHalfSplash", true));
        // the splash's 2.8 s poll doesn't open it a second time
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Built from the very intent the splash sent, so the home screen gets the same extras.
        FlashLightActivity activity = Robolectric.buildActivity(FlashLightActivity.class, home).setup().get();
        assertNotNull(activity.findViewById(R.id.ib_switch));

        Robolectric.buildActivity(SplashActivity.class).setup();
        // The latest dialog is still the first one, which proves the second launch showed none and
        // went straight to the home screen.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(FlashLightActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineStaysOnTheSplashScreen() {
        launchToDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The default true means this passes only if decline wrote false.
        assertFalse(SharedPref.getInstance(app).getBoolean("flashlight_first", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
