/*
 * Covers the box library's boot receiver, its resident notification and the ZhwnlActivity
 * download. A boot broadcast starts NotifiService, which goes to the foreground with notification
 * INotification.NOTIFI_ID. The five slots show DEFAULT first, then the apps served by
 * /service/appConfigArray.do once their icons are in. A slot's broadcast to ClickReceiver launches
 * that slot's app. Other cases check that a preference can stop the boot start, and that a package
 * removal prunes the saved iboxapps list. ZhwnlActivity downloads an apk from the server and then
 * starts an installer. Each test resets the box's static caches and serves the files of
 * src/test/resources/server, closing the server afterwards.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dt.idobox.R;
import com.dt.idobox.bean.YBOXAppsQuickVO;
import com.dt.idobox.download.DownloadService;
import com.dt.idobox.global.BootBroadCast;
import com.dt.idobox.global.Constants;
import com.dt.idobox.global.GlobalConfigMgr;
import com.dt.idobox.global.IUtils;
import com.dt.idobox.noti.ClickReceiver;
import com.dt.idobox.noti.INotification;
import com.dt.idobox.noti.NotifiService;
import com.dt.idobox.utils.SerializableUtils;
import com.dt.idobox.weekday.ZhwnlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The boot receiver, the resident notification, ZhwnlActivity. */
@RunWith(RobolectricTestRunner.class)
public class BootNotificationTest {
    /**
     * Ids of the five slot name views, in slot order.
     */
    private static final int[] NAMES = {R.id.ido_noti_app_name_1, R.id.ido_noti_app_name_2, R.id.ido_noti_app_name_3,
            R.id.ido_noti_app_name_4, R.id.ido_noti_app_name_5};

    /**
     * Names shown before the served config arrives.
     */
    private static final List<String> DEFAULT = Arrays.asList("Weather", "Notes", "Calculator", "Compass", "Clock");

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Host.start(app);
        // one app process per test: the box's cached preferences and download manager start afresh
        ReflectionHelpers.setStaticField(GlobalConfigMgr.class, "sPrefs", null);
        ReflectionHelpers.setStaticField(DownloadService.class, "DOWNLOAD_MANAGER", null);
        // The server is kept so tests can count requests, and is closed in tearDown.
        server = StartApp.serve(new File("src/test/resources/server"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The notification's views as the system draws them. */
    private View drawn() {
        Notification notification = shadowOf(notifications).getNotification(INotification.NOTIFI_ID);
        // Applying the RemoteViews to a throwaway parent inflates them as the system would.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private List<String> slotNames(View views) {
        List<String> names = new ArrayList<>();
        // A hidden slot is recorded as null, so the comparison covers visibility as well as text.
        for (int id : NAMES) names.add(views.findViewById(id).getVisibility() == View.VISIBLE
                ? ((TextView) views.findViewById(id)).getText().toString() : null);
        return names;
    }

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // Returns the service the boot broadcast started, or null if it started none.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootShowsTheServedAppsInTheForegroundAndASlotTapStartsItsApp() throws Exception {
        // Installs com.example.radio with a launcher activity, so a slot tap can resolve and start
        // it.
        ComponentName radio = new ComponentName("com.example.radio", "com.example.radio.Main");
        PackageInfo info = new PackageInfo();
        info.packageName = radio.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(radio);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(radio, launcher);

        Intent started = boot();
        assertEquals(NotifiService.class.getName(), started.getComponent().getClassName());
        // Runs the service's create and first start command.
        NotifiService service = Robolectric.buildService(NotifiService.class, started).create().startCommand(0, 1).get();
        assertEquals(INotification.NOTIFI_ID, shadowOf(service).getLastForegroundNotificationId());
        // first the default config, then the served one once its icons are in
        assertEquals(DEFAULT, slotNames(drawn()));
        List<String> served = Arrays.asList("收音机", "时钟", "计算器", "天气", "记事本");
        // Polls up to 100 times at 50 ms, idling the main looper each time so the posted
        // notification updates are applied.
        for (int i = 0; i < 100 && !served.equals(slotNames(drawn())); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View views = drawn();
        assertEquals(served, slotNames(views));
        // The first slot's icon is a loaded bitmap.
        assertTrue(((ImageView) views.findViewById(R.id.ido_noti_app_icon_1)).getDrawable() instanceof BitmapDrawable);
        // The config was fetched once.
        assertEquals(1, server.received("/service/appConfigArray.do").size());

        // FLAG_NO_CREATE returns the existing broadcast PendingIntent for ClickReceiver with
        // request code 0, or null, without creating one.
        PendingIntent slot = PendingIntent.getBroadcast(app, 0, new Intent(app, ClickReceiver.class), PendingIntent.FLAG_NO_CREATE);
        slot.send();
        ShadowLooper.idleMainLooper();
        // The slot tap started an activity of the radio package installed above.
        assertEquals(radio.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void switchedOffBootStartsNothingAndARemovedBoxAppLeavesTheSharedList() {
        // With is_have_notifcation false, the boot broadcast starts no service.
        app.getSharedPreferences("zenvivel_config", Context.MODE_PRIVATE).edit().putBoolean("is_have_notifcation", false).commit();
        assertNull(boot());

        // Called before Constants.IBOXDIR is used to write the list.
        IUtils.initDIR(app);
        ArrayList<YBOXAppsQuickVO> apps = new ArrayList<>();
        for (String pkg : new String[]{app.getPackageName(), "com.example.gone"}) {
            YBOXAppsQuickVO vo = new YBOXAppsQuickVO();
            vo.packageName = pkg;
            // Positions are numbered from 1, in list order.
            vo.postion = apps.size() + 1;
            apps.add(vo);
        }
        SerializableUtils.inputSerializableFile(Constants.IBOXDIR, apps, "iboxapps");
        // Robolectric's manifest receivers take no intents with data: the system's call, as it makes it
        new BootBroadCast().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        // The list on disk after the removal is handled.
        List<?> left = (List<?>) SerializableUtils.readSerializableFile(Constants.IBOXDIR, "iboxapps");
        assertEquals(1, left.size());
        assertEquals(app.getPackageName(), ((YBOXAppsQuickVO) left.get(0)).packageName);
        // The notification then holds the default names.
        assertEquals(DEFAULT, slotNames(drawn()));
    }

    @Test
    public void zhwnlOffersTheCalendarAndDownloadsItThroughTheDownloadManager() throws Exception {
        // The path the calendar's apk is requested from.
        String path = "/a9452b91014b4a90b4e7000b80178911";
        // Copies the built app package under the server path so the download has a real file of
        // known size.
        Files.copy(Paths.get("target/app.ap_"), Paths.get("target/server" + path), StandardCopyOption.REPLACE_EXISTING);
        ZhwnlActivity zhwnl = Robolectric.buildActivity(ZhwnlActivity.class).setup().get();
        assertFalse(zhwnl.isFinishing());
        zhwnl.findViewById(R.id.download_btn).performClick();
        // The downloaded file's name comes from IUtils.getMD5APKName over the calendar's package
        // and version code.
        File apk = new File(Constants.DOWNDIR + IUtils.getMD5APKName(ZhwnlActivity.pkg, ZhwnlActivity.versionCode));
        Intent installer = null;
        // Polls up to about 5 seconds for the installer activity, idling the main looper between
        // tries.
        for (int i = 0; i < 100 && installer == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            installer = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The downloaded file has the copied package's length, and the path was requested once.
        assertEquals(new File("target/app.ap_").length(), apk.length());
        assertEquals(1, server.received(path).size());
    }
}
