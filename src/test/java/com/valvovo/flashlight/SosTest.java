/*
 * Checks the SOS screen opened from the home screen. The torch blinks Morse SOS in time with the
 * looper while a sound plays and the banner flips, and closing the screen stops the sound, the
 * light and the flipping. setUp only runs Host.start, so a test that needs a flash adds it itself;
 * the second test leaves it out to reach the unsupported path.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.cybeno.flashlight.R;
import com.valvovo.flashlight.ui.SOSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** The SOS screen. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.start(app);
    }

    private ActivityController<SOSActivity> openFromHome() {
        ActivityController<FlashLightActivity> home = Host.home();
        home.get().findViewById(R.id.mode_sos_ly).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SOSActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses home before SOS is built, as Android would pause the launching screen.
        home.pause();
        return Robolectric.buildActivity(SOSActivity.class, intent).setup();
    }

    @Test
    public void flashesSosWithItsSoundUntilClosed() {
        // Added before the home screen is built, since the second test shows that without a flash
        // the SOS entry is disabled.
        Host.backCameraWithFlash(app);
        ActivityController<SOSActivity> controller = openFromHome();
        SOSActivity sos = controller.get();
        MediaPlayer player = ReflectionHelpers.getField(sos, "player");
        assertTrue(player.isPlaying());

        // ... --- ... in 200 ms units, then a pause of seven before it repeats
        StringBuilder flashes = new StringBuilder();
        // 36 samples, each 200 ms apart, cover 7.2 s. S is 10101 plus three off, O is 111 0 111 0
        // 111 plus three off, and the last S is followed by seven off before the pattern restarts
        // with 10: 8 + 14 + 12 + 2 = 36.
        for (int i = 0; i < 36; i++) {
            flashes.append(Host.torchOn() ? '1' : '0');
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertEquals("10101000" + "11101110111000" + "101010000000" + "10", flashes.toString());
        ViewPager banner = sos.findViewById(R.id.banner_main_flip);
        int page = banner.getCurrentItem();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotEquals(page, banner.getCurrentItem());

        // the sound loops once it has played through
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(player.isLooping() && player.isPlaying());

        sos.findViewById(R.id.sos_close).performClick();
        assertTrue(sos.isFinishing());
        controller.pause();
        // Pausing the closed screen releases and clears the player field.
        assertNull(ReflectionHelpers.getField(sos, "player"));
        // Two more seconds let any flash step that is still queued run out before the torch is
        // checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(Host.torchOn());

        // the closed screen's banner stops flipping
        controller.stop().destroy();
        // Takes the page only after destroy, so any further page change would come from a callback
        // that outlived the screen.
        page = banner.getCurrentItem();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(page, banner.getCurrentItem());
    }

    @Test
    public void withoutAFlashTheHomeEntryIsOffAndTheScreenSaysSo() {
        assertFalse(Host.home().get().findViewById(R.id.mode_sos_ly).isEnabled());
        // Started directly, without a flash, the screen stays open and shows the long not_support
        // toast instead of finishing.
        SOSActivity sos = Robolectric.buildActivity(SOSActivity.class).setup().get();
        assertFalse(sos.isFinishing());
        assertEquals(sos.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
