/*
 * Drives the home screen's night-camera entry under Robolectric, on the back camera with a flash
 * that Host sets up before each test. The first test follows the permission pop-up: agreeing
 * requests both PERMISSIONS, a partial grant starts nothing, and a full grant starts
 * PhotoActivity. The second test grants the permissions up front and runs PhotoActivity through
 * its lifecycle with two JPEGs on disk. It then waits for the album thumbnail and checks that
 * tapping it hands the newer file to the media scanner.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cybeno.flashlight.R;
import com.valvovo.flashlight.manager.GlobalConfig;
import com.valvovo.flashlight.ui.PhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/** The night camera. */
@RunWith(RobolectricTestRunner.class)
public class NightCameraTest {

    /**
     * The order counts: the request is compared with assertArrayEquals, and each result array
     * lines up with this array by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Resets the app's singletons and the process lifecycle first, so nothing from an earlier
        // test's files or activities carries into this one.
        Host.start(app);
        Host.backCameraWithFlash(app);
    }

    @Test
    public void withoutThePermissionsThePopUpComesFirstAndAgreeingAsksForThem() {
        FlashLightActivity home = Host.home().get();
        home.findViewById(R.id.mode_photo_ly).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView message = popup.getContentView().findViewById(R.id.txt_msg);
        // Only the opening of the pop-up's message is checked, so the rest of its wording can
        // change without breaking the test.
        assertTrue(message.getText().toString().startsWith("相机权限"));
        assertNull(shadowOf(app).getNextStartedActivity());

        popup.getContentView().findViewById(R.id.btn_agree).performClick();
        assertFalse(popup.isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The request code is compared with the value the activity passes back in
        // onRequestPermissionsResult below; the two calls must use the same code.
        assertEquals(0x16, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // the camera needs them all
        home.onRequestPermissionsResult(0x16, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A single denied permission is enough to stop PhotoActivity from starting.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Grants the permissions in the shadow as well, so the app's permission state agrees with
        // the all-granted result that follows.
        shadowOf(app).grantPermissions(PERMISSIONS);
        home.onRequestPermissionsResult(0x16, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PhotoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withThemTheCameraOpensAndItsThumbnailShowsTheNewestPhoto() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Host.home().get().findViewById(R.id.mode_photo_ly).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class, intent).create();
        // a shutter tap before the camera is bound is ignored
        controller.get().findViewById(R.id.take).performClick();
        File photos = new File(GlobalConfig.BASE_PATH);
        photos.mkdirs();
        File older = photo(new File(photos, "1000.jpg"));
        // Backdates the first file by a minute, so 2000.jpg is newer by modification time even if
        // both files are written within the same clock tick.
        older.setLastModified(older.lastModified() - 60_000);
        File newest = photo(new File(photos, "2000.jpg"));
        PhotoActivity camera = controller.start().postCreate(null).resume().visible().get();
        // One second on the main looper lets the camera binding and album lookup that resume
        // starts post their results.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ImageView album = camera.findViewById(R.id.ablum);
        assertTrue(album.isClickable());
        // Polls at most 50 times 100 ms, about five seconds, for the drawable before the assertion
        // fails.
        for (int i = 0; i < 50 && album.getDrawable() == null; i++) {
            Thread.sleep(100); // Glide decodes on its own threads
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(album.getDrawable());
        album.performClick();
        // The media scanner's saved paths show which file the album tap opened: the newer one, not
        // 1000.jpg.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newest.getPath()));
    }

    private static File photo(File file) throws Exception {
        // A real 64 by 48 JPEG at quality 90, so that Glide has an image it can decode.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
