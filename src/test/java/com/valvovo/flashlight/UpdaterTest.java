/*
 * Tests the autoupdater's UpdateDialogActivity, opened through open() with the JSON version
 * profile and the force and pre-download flags in its extras, as the host starts it. Update now
 * hands an ADD_TASK intent to DownloadManagerService. The test then runs that service itself
 * against a local server acting as HTTP proxy, and expects an installer intent for a FileProvider
 * URI. Other tests cover an app that is already downloaded, an installed market named in the
 * profile, cancel and ignore, a forced update, and a dialog with no profile. Host.start runs
 * before each test.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cybeno.flashlight.R;
import com.lanvenor.autoupdater.downloader.DownloadManagerService;
import com.lanvenor.autoupdater.notice.UpdateDialogActivity;
import com.lanvenor.autoupdater.utils.StorageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The update dialog as the host starts it with a version profile, and its download service. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    /**
     * versionCode 112 becomes the preference key DontShow112. packageSize 2621440 is 2.5 × 1048576
     * bytes, shown as "2.5 MB". marketArray names the package the market test installs.
     * downloadUrl's host is only reached through the proxy.
     */
    private static final String PROFILE = "{\"versionCode\":112,\"versionName\":\"1.1.2\",\"packageSize\":2621440,"
            + "\"releaseNotes\":\"SOS 更亮\",\"downloadUrl\":\"http://update.example/app.apk\","
            + "\"marketArray\":[\"com.market.example\"],\"breakpointSupport\":true}";

    /**
     * The folder the server serves files from; app.apk is written here for the download.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
    }

    @Test
    public void updateNowDownloadsTheServedApkAndStartsTheInstaller() throws Exception {
        // The bytes served as app.apk, later compared byte for byte with the downloaded file.
        byte[] apk = Files.readAllBytes(Paths.get("target", "app.ap_"));
        Files.write(served.getRoot().toPath().resolve("app.apk"), apk);
        // useAsProxy returns the server, so try-with-resources closes it when the test ends, even
        // when the test fails.
        try (StandInServer server = new StandInServer(served.getRoot()).useAsProxy()) {
            UpdateDialogActivity dialog = open(false, false);
            String content = ((TextView) dialog.findViewById(R.id.update_content)).getText().toString();
            for (String part : new String[]{app.getString(R.string.app_name), "1.1.2", "2.5 MB", "SOS 更亮"}) {
                assertTrue(content, content.contains(part));
            }
            dialog.findViewById(R.id.update_id_ok).performClick();
            // An update that is not forced closes the dialog as soon as the download is queued.
            assertTrue(dialog.isFinishing());
            // The service start is only recorded, so the test builds the service from that intent
            // and delivers the command itself (flags 0, start id 1).
            Intent task = shadowOf(app).getNextStartedService();
            assertEquals("ADD_TASK", task.getAction());
            Robolectric.buildService(DownloadManagerService.class, task).create().startCommand(0, 1);

            // The download runs off the main thread, so the installer intent has to be polled for.
            Intent installer = awaitStartedActivity();
            // The task id is a name-based UUID of "app.apk". It is both the file name in the
            // download directory and the last segment of the content URI.
            String taskId = UUID.nameUUIDFromBytes("app.apk".getBytes()).toString();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("com.cybeno.flashlight.fileprovider", installer.getData().getAuthority());
            assertEquals(taskId, installer.getData().getLastPathSegment());
            // Without the read grant the installer could not open the content URI.
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(apk, Files.readAllBytes(new File(StorageUtils.getDownloadDir(app), taskId).toPath()));

            // downloaded before: the count-down presses update now, and a new service installs at once
            dialog = open(false, true);
            // A pre-downloaded update changes the dialog title to upgradeTitle.
            assertEquals(app.getString(R.string.upgradeTitle), ((TextView) dialog.findViewById(R.id.update_title)).getText());
            // Five seconds of looper time lets the count-down run out and press update now by
            // itself.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // A new service instance receives the second ADD_TASK; it must start the installer at
            // once, within this call, with no polling.
            Robolectric.buildService(DownloadManagerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());
            // One request for app.apk in total proves that the second install reused the file
            // already on disk.
            assertEquals(1, server.received("/app.apk").size());
        }
    }

    @Test
    public void withTheProfilesMarketInstalledUpdateNowOpensItsDetailsPage() {
        // A fake market activity that answers ACTION_VIEW on the market scheme. CATEGORY_DEFAULT
        // is needed because implicit startActivity calls only resolve to activities that declare
        // it.
        ComponentName market = new ComponentName("com.market.example", "com.market.example.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(market, filter);

        open(false, false).findViewById(R.id.update_id_ok).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(market, page.getComponent());
        // The details link carries the app's own package name, and no download service is started.
        assertEquals(Uri.parse("market://details?id=com.cybeno.flashlight"), page.getData());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ignoreStoresDontShowForThisVersionAndCancelOnlyCloses() {
        SharedPreferences prefs = app.getSharedPreferences("AutoUpdater", Context.MODE_PRIVATE);
        UpdateDialogActivity dialog = open(false, false);
        dialog.findViewById(R.id.update_id_cancel).performClick();
        assertTrue(dialog.isFinishing());
        // Cancel must leave the AutoUpdater preferences empty, so a later check shows the dialog
        // again.
        assertTrue(prefs.getAll().isEmpty());

        dialog = open(false, false);
        dialog.findViewById(R.id.update_id_ignore).performClick();
        assertTrue(dialog.isFinishing());
        // Ignore stores DontShow plus the version code and starts no download.
        assertTrue(prefs.getBoolean("DontShow112", false));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aForcedUpdateHidesCancelAndIgnoreAndStaysOpen() {
        UpdateDialogActivity dialog = open(true, false);
        assertEquals(View.GONE, dialog.findViewById(R.id.update_id_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.update_id_ignore).getVisibility());
        dialog.findViewById(R.id.update_id_ok).performClick();
        // A forced dialog stays open after update now but still queues the download.
        assertFalse(dialog.isFinishing());
        assertEquals("ADD_TASK", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void withoutAProfileTheDialogShowsNothing() {
        UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class).setup().get();
        // With no VERSION_PROFILE extra the content stays empty and update now neither finishes
        // the dialog nor starts anything.
        assertEquals("", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        dialog.findViewById(R.id.update_id_ok).performClick();
        assertFalse(dialog.isFinishing());
    }

    private UpdateDialogActivity open(boolean forceUpdate, boolean preDownload) {
        Intent intent = new Intent(app, UpdateDialogActivity.class).putExtra("VERSION_PROFILE", PROFILE)
                .putExtra("FORCE_UPDATE", forceUpdate).putExtra("PRE_DOWNLOAD", preDownload);
        return Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
    }

    /** The download runs on the service's thread; the installer starts on the main looper after it. */
    private Intent awaitStartedActivity() throws InterruptedException {
        // Up to 500 rounds of idling and a 20 ms sleep, about 10 s of wall time. The real sleep is
        // needed because the download thread is not driven by the looper.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        // Reached only when no activity started in time.
        throw new AssertionError("nothing started");
    }
}
