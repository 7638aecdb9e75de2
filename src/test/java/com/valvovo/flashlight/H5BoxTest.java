/*
 * Tests KWebvActivity, a WebView screen whose page calls into Java through the NativeInterface
 * object. The tests call that object directly in place of the page. run() steps the main looper
 * one task at a time and records each javascript: URL the activity loads back into the page. The
 * server, set as a proxy, answers requests for the example hosts from a temporary folder. The
 * cases cover downloading and installing an app, starting one already installed, the shortcut
 * dialog, routing links between box and browser, and dropping the shortcut offer when the screen
 * closes first.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dt.h5toolbox.KWebvActivity;
import com.dt.h5toolbox.KWebvJSInterface;
import com.dt.h5toolbox.R;
import com.dt.h5toolbox.global.Constants;
import com.dt.h5toolbox.view.CreateIconDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The H5 box screen, and its page calling the NativeInterface bridge. */
@RunWith(RobolectricTestRunner.class)
public class H5BoxTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /**
     * javascript: URLs loaded into the page, in order, without consecutive repeats.
     */
    private final List<String> pageCalls = new ArrayList<>();

    @Test
    public void thePageDownloadsAnAppStartsAnInstalledOneAndOffersItsShortcut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        Path root = served.getRoot().toPath();
        Files.createDirectories(root.resolve("apk"));
        Files.copy(Paths.get("target", "app.ap_"), root.resolve("apk/game.apk"));
        // A small 8 by 8 PNG served as the shortcut icon.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", root.resolve("icon.png").toFile());
        // Registers com.example.tool with a launcher activity so it counts as installed.
        ComponentName tool = new ComponentName("com.example.tool", "com.example.tool.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tool);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tool, launcher);

        // As a proxy, the server answers requests for download.example and the other example hosts
        // from the temporary folder.
        try (StandInServer server = new StandInServer(served.getRoot()).useAsProxy()) {
            KWebvActivity activity = Robolectric.buildActivity(KWebvActivity.class).setup().get();
            WebView web = activity.findViewById(R.id.webview);
            assertEquals("https://wall.app.example:8080/#/", shadowOf(web).getLastLoadedUrl());
            KWebvJSInterface page = (KWebvJSInterface) shadowOf(web).getJavascriptInterface("NativeInterface");

            // an app that isn't installed: downloaded with its progress sent to the page, then installed
            page.download("http://download.example/apk/game.apk", "3", "com.example.game", 7, 2, "Game", "");
            ShadowActivity shadow = shadowOf(activity);
            run(web, () -> shadow.peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult install = shadow.getNextStartedActivityForResult();
            // The installer is started for a result with request code 888.
            assertEquals(888, install.requestCode);
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
            // The file is saved as package, underscore, version name and .apk.
            File apk = new File(Constants.DOWNDIR, "com.example.game_3.apk");
            assertEquals(Files.size(root.resolve("apk/game.apk")), apk.length());
            // The page is told the download started first and finished last, with a 100 progress
            // report in between.
            assertEquals("javascript:sendStartMessage('com.example.game')", pageCalls.get(0));
            assertTrue(pageCalls.contains("javascript:setDownloadProgress(100,7,'2')"));
            assertEquals("javascript:sendFinishMessage('com.example.game')", pageCalls.get(pageCalls.size() - 1));

            // an installed app is started, and the page's app list names it
            page.setLastClickDownloadTime(0);
            page.download("http://download.example/apk/tool.apk", "1", "com.example.tool", 8, 2, "Tool", "");
            // An installed package is started through its launcher activity rather than
            // downloaded.
            assertEquals(tool, shadowOf(app).getNextStartedActivity().getComponent());
            // The app list the page reads includes the installed package as a quoted string.
            assertTrue(page.getAppList().contains("\"com.example.tool\""));

            // the page asks for its shortcut; once loaded, the icon is fetched and the dialog offers it
            page.isCreate("Box", "http://h5box.example/box", 1, "http://download.example/icon.png", "box-1");
            // The offer is acted on once the page reports it finished loading.
            shadowOf(web).getWebViewClient().onPageFinished(web, "http://h5box.example/box");
            run(web, () -> ShadowDialog.getLatestDialog() instanceof CreateIconDialog);
            CreateIconDialog dialog = (CreateIconDialog) ShadowDialog.getLatestDialog();
            // The icon was fetched once from the server.
            assertEquals(1, server.received("/icon.png").size());
            dialog.findViewById(R.id.btn_create).performClick();
            assertFalse(dialog.isShowing());
            // Creating the shortcut stores its last argument under "url" in h5_config.
            assertEquals("box-1", app.getSharedPreferences("h5_config", Context.MODE_PRIVATE).getString("url", null));
        }
    }

    @Test
    public void theBoxKeepsItsOwnPagesAndOpensOtherLinksInTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        KWebvActivity activity = Robolectric.buildActivity(KWebvActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        KWebvJSInterface page = (KWebvJSInterface) shadowOf(web).getJavascriptInterface("NativeInterface");

        // a link to the box's own page stays in the box; one to another site goes to the browser
        assertFalse(client.shouldOverrideUrlLoading(web, "https://wall.app.example:8080/#/games"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://news.example/today"));
        // The last loaded URL is still the start page, so the outside link was not loaded in the
        // WebView.
        assertEquals("https://wall.app.example:8080/#/", shadowOf(web).getLastLoadedUrl());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/today"), browser.getData());

        // the page's "more" link opens in the browser too
        page.moreOpen("https://more.example/apps");
        assertEquals(Uri.parse("https://more.example/apps"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void theShortcutOfferIsDroppedWhenTheScreenClosesBeforeItsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", served.newFile("icon.png"));
        try (StandInServer server = new StandInServer(served.getRoot()).useAsProxy()) {
            ActivityController<KWebvActivity> screen = Robolectric.buildActivity(KWebvActivity.class).setup();
            WebView web = screen.get().findViewById(R.id.webview);
            KWebvJSInterface page = (KWebvJSInterface) shadowOf(web).getJavascriptInterface("NativeInterface");
            page.isCreate("Box", "http://h5box.example/box", 1, "http://download.example/icon.png", "box-2");
            shadowOf(web).getWebViewClient().onPageFinished(web, "http://h5box.example/box");

            // the icon is in and the offer waits its five seconds; the screen is closed meanwhile
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Steps the looper until the next scheduled task is more than 4 seconds away, which
            // shows the delayed offer is queued after the icon loaded.
            run(web, () -> main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 4000);
            assertEquals(1, server.received("/icon.png").size());
            screen.pause().stop().destroy();
            // Six seconds of looper time passes the offer's time after the screen is destroyed.
            main.idleFor(Duration.ofSeconds(6));
            // No dialog was ever shown.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    /** Runs the main looper's tasks one at a time, noting each call made into the page, until done. */
    private void run(WebView web, BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Gives up after 20 seconds of real time, failing with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A zero time means nothing is scheduled yet, so it sleeps briefly to let background
            // threads post work.
            if (main.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                Thread.sleep(10);
                continue;
            }
            main.runOneTask();
            String url = shadowOf(web).getLastLoadedUrl();
            // The last loaded URL stays the same until another load, so a URL equal to the last
            // recorded one is not added again.
            if (url.startsWith("javascript:") && (pageCalls.isEmpty() || !url.equals(pageCalls.get(pageCalls.size() - 1)))) {
                pageCalls.add(url);
            }
        }
    }
}
