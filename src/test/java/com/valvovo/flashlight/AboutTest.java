/*
 * Checks that tapping the home screen's mode_box_ly view starts AboutActivity in a new task, and
 * that this screen shows the ICP number, the version string and the app name. Under Robolectric,
 * Host.start readies the app first. The click's intent is then taken from the application shadow
 * and used to build the About screen, so its text views can be read.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.cybeno.flashlight.R;
import com.idoabout.body.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About, with the ICP number the home screen hands it. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsTheVersionAndTheIcpNumberItIsGiven() {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        Host.home().get().findViewById(R.id.mode_box_ly).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // The new-task flag is tested as one bit because other flags may be set beside it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Building from the captured intent hands the screen the same extras the click put in,
        // which is where the checked ICP text comes from.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("京ICP备17043845号-15A", ((TextView) about.findViewById(R.id.about_icp)).getText().toString());
        assertEquals("V1.1.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
    }
}
