/*
 * Tests the app wall, IListActivity with its download service DlNotifService, against a local
 * server. setUp writes a four-app catalogue and an apk into a temporary folder that the server
 * serves, and each test routes HTTP through it with useAsProxy or points the proxy at a closed
 * port. The list, downloads and tab loads finish on other threads, so waitFor polls while
 * advancing the main looper. The tests cover list layout, downloading to the installer, a network
 * error and retry, launching an installed app, switching tabs, the notification setting, the
 * service staying started, and missing storage. tearDown closes the server after each test.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cybeno.flashlight.R;
import com.dt.idobox.body.IListActivity;
import com.dt.idobox.body.ISettingActivity;
import com.dt.idobox.download.DlNotifService;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.noti.INotifiMgr;
import com.dt.idobox.noti.INotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The app wall (IListActivity, BoxAdapter, DlNotifService) on the stand-in server's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

    /**
     * Paths under this root are the server's paths: service/toolSearch.do, service/diySearch.do
     * and a.apk.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        // Storage is mounted for every test; the no-storage test removes it only after its tap.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the double-tap guard's last tap belongs to an earlier test's clock
        ReflectionHelpers.setStaticField(IUtils.class, "lastClickTime", 0L);
        StringBuilder apps = new StringBuilder();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            apps.append(apps.length() == 0 ? "" : ",").append("{\"packageName\":\"com.example.").append(name)
                    .append("\",\"name\":\"App ").append(name).append("\",\"icon\":\"http://ibox.example/").append(name)
                    .append(".png\",\"rate\":8,\"downloadUrl\":\"http://ibox.example/").append(name)
                    .append(".apk\",\"versionCode\":\"3\"}");
        }
        File root = folder.getRoot();
        Files.createDirectories(root.toPath().resolve("service"));
        // The catalogue is served wrapped as {"data":[...]} at service/toolSearch.do, which the
        // wall's first tab loads.
        Files.write(root.toPath().resolve("service/toolSearch.do"), ("{\"data\":[" + apps + "]}").getBytes(StandardCharsets.UTF_8));
        // The apk for app a; its length is compared with the downloaded file.
        Files.copy(Paths.get("target", "app.ap_"), root.toPath().resolve("a.apk"));
        server = new StandInServer(root);
    }

    @After
    public void tearDown() {
        // Closed after each test so every test gets a fresh server.
        server.close();
    }

    @Test
    public void servedListShowsItsRowsAndATapDownloadsThroughTheServiceToTheInstaller() throws Exception {
        server.useAsProxy();
        IListActivity wall = Robolectric.buildActivity(IListActivity.class).setup().get();
        ListView list = wall.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3); // the banner header, then rows of 3 and 1
        // Child 1 is the row holding a, b and c. Child 2 holds d alone, so its second slot is
        // invisible rather than gone, which keeps the row's layout.
        View row = list.getChildAt(1);
        assertEquals("App a", ((TextView) row.findViewById(R.id.name_1)).getText().toString());
        assertEquals("App d", ((TextView) list.getChildAt(2).findViewById(R.id.name_1)).getText().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.layout_2).getVisibility());

        // The first slot of the first row is app a, the only one whose apk is served.
        row.findViewById(R.id.layout_1).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DlNotifService.class.getName(), start.getComponent().getClassName());
        // The recorded start is delivered by hand, so the service runs inside this test.
        Robolectric.buildService(DlNotifService.class, start).create().startCommand(0, 1);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] installer = new Intent[1];
        waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The download lands in Constants.DOWNDIR under the name IUtils.getMD5APKName makes from
        // the package and version "3".
        File apk = new File(Constants.DOWNDIR, IUtils.getMD5APKName("com.example.a", "3"));
        assertEquals(new File("target", "app.ap_").length(), apk.length());
        // the service's broadcasts moved the row: downloaded
        waitFor(() -> list.getChildAt(1).findViewById(R.id.download_success_txt_1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutNetworkRetryAsksAgainAndAnInstalledAppIsLaunched() throws Exception {
        // App b is installed at the served versionCode and has a launcher activity, so the wall
        // offers to open it and the launch intent resolves.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.b";
        installed.versionCode = 3; // the served one: no update
        shadowOf(app.getPackageManager()).installPackage(installed);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.b", "com.example.b.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.b", "com.example.b.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // The port comes from a socket that is closed again at once, so the proxy properties point
        // at a port that refuses connections; these properties are JVM-wide.
        try (ServerSocket closed = new ServerSocket(0)) { // a proxy that refuses
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        IListActivity wall = Robolectric.buildActivity(IListActivity.class).setup().get();
        // The first load must fail and show the network-error toast while the retry button is on
        // screen.
        waitFor(() -> wall.getString(R.string.ido_netwrok_error).equals(ShadowToast.getTextOfLatestToast()));
        View retry = wall.findViewById(R.id.retry_btn);
        assertTrue(retry.isShown());

        // The proxy is switched to the server before retry, so the second request succeeds.
        server.useAsProxy();
        retry.performClick();
        ListView list = wall.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3 && !retry.isShown());
        // installed apps go last: rows a c d, then b
        View row = list.getChildAt(2);
        // The installed app's button reads ido_open, and a tap launches b's activity instead of
        // starting a download service.
        assertEquals(wall.getString(R.string.ido_open), ((TextView) row.findViewById(R.id.install_1_btn)).getText().toString());
        row.findViewById(R.id.layout_1).performClick();
        assertEquals("com.example.b", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterAnEmptySecondTabTheFirstTabShowsItsRowsAgain() throws Exception {
        // Turns the second tab on. Its catalogue, diySearch.do, holds no apps, so that tab hides
        // the list.
        GlobalConfigMgr.setTab2Switch(app, true);
        Files.write(folder.getRoot().toPath().resolve("service/diySearch.do"), "{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
        server.useAsProxy();
        IListActivity wall = Robolectric.buildActivity(IListActivity.class).setup().get();
        ListView list = wall.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3);
        wall.findViewById(R.id.must_app_layout).performClick();
        waitFor(() -> list.getVisibility() == View.GONE); // tab 2 has no rows
        // Going back to the first tab must show the list again with its three children and app a
        // first, not the empty state of tab 2.
        wall.findViewById(R.id.app_layout).performClick();
        waitFor(() -> list.isShown() && list.getChildCount() == 3);
        assertEquals("App a", ((TextView) list.getChildAt(1).findViewById(R.id.name_1)).getText().toString());
    }

    @Test
    public void theNotificationSettingTurnsTheResidentNotificationOff() {
        Intent setting = new Intent("com.notification.setting"); // as the H5 box starts it
        // The action resolves through the manifest to ISettingActivity, and the test then opens
        // that component explicitly.
        ComponentName screen = setting.resolveActivity(app.getPackageManager());
        assertEquals(ISettingActivity.class.getName(), screen.getClassName());
        // The switch is the first child of the activity's content view.
        Switch notifi = (Switch) ((ViewGroup) Robolectric.buildActivity(ISettingActivity.class, setting.setComponent(screen))
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(notifi.isChecked());
        INotification.showINotification(app); // up, as NotifiService keeps it
        // Unchecking clears the stored switch and cancels the notification under NOTIFI_ID;
        // checking again posts it anew.
        notifi.setChecked(false);
        assertFalse(INotifiMgr.getNotifiSwitch());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(INotification.NOTIFI_ID));
        notifi.setChecked(true);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(INotification.NOTIFI_ID));
    }

    @Test
    public void downloadServiceStaysStartedWhileItsDownloadRuns() throws Exception {
        DlNotifService service = Robolectric.buildService(DlNotifService.class, tapToDownload()).create().startCommand(0, 1).get();
        // The service must not stop itself while its download is running; that is checked only
        // after the installer has started.
        waitFor(() -> shadowOf(app).getNextStartedActivity() != null); // the installer, once the apk is in
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downloadWithoutStorageShowsItsErrorAndStartsNoDownload() throws Exception {
        // The tap happens while storage is still mounted, and only the service runs without it.
        Intent start = tapToDownload();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The static handler is cleared so that a null afterwards proves no download was started.
        DlNotifService.mHttpHandler = null;
        Robolectric.buildService(DlNotifService.class, start).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.ido_no_sd_card), ShadowToast.getTextOfLatestToast());
        assertNull(DlNotifService.mHttpHandler);
    }

    /** The wall's first app tapped: the start of its download service. */
    private Intent tapToDownload() throws InterruptedException {
        server.useAsProxy();
        ListView list = Robolectric.buildActivity(IListActivity.class).setup().get().findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(1).findViewById(R.id.layout_1).performClick();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Polls up to 300 times. Each round advances the main looper 50 ms and sleeps 10 ms of real
     * time, about 15 s of looper time in all. met keeps the last result, so the final assertion
     * reports whether the condition ever held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 300 && !(met = done.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(met);
    }
}
