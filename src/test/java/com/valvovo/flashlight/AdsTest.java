/*
 * Runs the app's ad paths under Robolectric, opening one ad switch per scenario through
 * Host.openSwitch after setUp has started the app. A return from the background goes through
 * returnFromTheBackground: it stops home, waits real time and resumes. It then reads the activity
 * started, if any. With the full-video switch open, a long enough absence starts
 * FullVideoActivity, which shows a loading dialog, then the ad dialog. Closing that dialog
 * finishes the screen. The splash switch shows a counting ad before home starts. The interaction
 * switch sends home on the half-screen path.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvovo.flashlight.ui.SplashActivity;
import com.valvovo.flashlight.util.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The ads through the switch model. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start(app);
    }

    /** Home, then away in the background for a real while (the app reads the wall clock), then back. */
    private Intent returnFromTheBackground(long awayMillis) throws InterruptedException {
        ActivityController<FlashLightActivity> home = Host.home();
        home.pause().stop();
        // Runs what pause and stop posted to the main looper before the real wait begins.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A real sleep is needed because the app measures the absence on the wall clock, which
        // idling the Robolectric looper does not move.
        Thread.sleep(awayMillis);
        home.start().resume();
        // Null when the return started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aReturnWithTheFullVideoSwitchOpenShowsTheAdUntilItIsClosed() throws Exception {
        Host.openSwitch(app, ADVConstant.FULLVIDEO_MORE_ADV_TYPE);
        // With the switch open, 1500 ms away starts the ad, while the 0 ms return in the next test
        // starts nothing.
        Intent intent = returnFromTheBackground(1500);
        assertEquals(FullVideoActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<FullVideoActivity> controller = Robolectric.buildActivity(FullVideoActivity.class, intent).setup();
        FullVideoActivity video = controller.get();
        // The full-video flag is already set once setup has run, before any ad dialog appears.
        assertTrue(MyApplication.Companion.isFullVideoIng());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // One second of looper time ends the loading dialog and brings up the ad dialog in its
        // place.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(loading.isShowing());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());

        // The ad's close control is the second child of the frame layout at the top of the
        // dialog's content view.
        ViewGroup root = (ViewGroup) ad.findViewById(android.R.id.content);
        FrameLayout frame = (FrameLayout) root.getChildAt(0);
        frame.getChildAt(1).performClick();
        assertFalse(ad.isShowing());
        assertTrue(video.isFinishing());
        controller.pause().stop().destroy();
        // The flag is still set after finish and clears only when the screen is destroyed.
        assertFalse(MyApplication.Companion.isFullVideoIng());
    }

    @Test
    public void aReturnOpensNothingWithTheSwitchClosedOrAfterASecondAway() throws Exception {
        // No switch is open yet, so even the 1500 ms absence starts nothing.
        assertNull(returnFromTheBackground(1500));
        Host.openSwitch(app, ADVConstant.FULLVIDEO_MORE_ADV_TYPE);
        assertNull(returnFromTheBackground(0));
    }

    @Test
    public void anOpenSplashSwitchShowsTheAdForItsCountDownThenGoesHome() {
        SharedPref.getInstance(app).putBoolean("flashlight_first", true);
        Host.openSwitch(app, ADVConstant.SPLASH_ADV_TYPE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup container = splash.findViewById(com.cybeno.flashlight.R.id.container);
        // The splash ad's first child is the countdown label, starting at 3.
        assertEquals("广告 3", ((TextView) container.getChildAt(0)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After 2 seconds the countdown is still running and home has not started.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // By 4 seconds home has started; the further 2 seconds then show it is started only once.
        assertEquals(FlashLightActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theInteractionSwitchTakesTheHalfScreenPathAndHomeShowsThatAd() {
        SharedPref.getInstance(app).putBoolean("flashlight_first", true);
        Host.openSwitch(app, ADVConstant.MAIN_INTERACTION_MORE_ADV_TYPE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        // The interaction switch makes the splash start home with isShowHalfSplash set to true.
        assertTrue(home.getBooleanExtra("isShowHalfSplash", false));

        Robolectric.buildActivity(FlashLightActivity.class, home).setup();
        // Home takes the half-screen path during setup, before any looper time passes.
        assertTrue(ScreenADUtils.INSTANCE.isHalfScreenIng());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
