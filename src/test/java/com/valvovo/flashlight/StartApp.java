package com.valvovo.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the app as Android would (README): the Application from the manifest, then the launcher
 * activity through its launch intent, or the activity named by -Dactivity. The looper runs for
 * -Dseconds (10); each screen reached is printed and drawn to a PNG in -Dshot.dir. -Dswitches opens
 * the ad switches named (splash, interaction, full_video). -Dbroadcast=ACTION sends that broadcast
 * instead of starting an activity; -Dextra.NAME=value gives the intent extras (whole numbers as int,
 * true/false as boolean).
 * Services the app starts are run, and the stand-in server serves -Dserver.dir (an empty *.apk there
 * stands for the stand-in APK, target/app.ap_) as the JVM's http proxy and as the endpoints of the
 * analytics' policy file. Excluded from the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * Counts screenshots so the files sort in the order the screens appeared.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        Host.backCameraWithFlash(app);
        // An empty property yields one empty key, which is skipped.
        for (String key : System.getProperty("switches", "").split(",")) {
            if (!key.isEmpty()) Host.openSwitch(app, key);
        }
        StandInServer server = serve(new File(System.getProperty("server.dir", "src/test/resources/server")));
        Host.signedOnWifi(app);
        Host.analyticsPolicy(app, server.url());
        String name = System.getProperty("activity", ""), action = System.getProperty("broadcast", "");
        // The broadcast wins over the activity name; with neither given, the launcher intent is
        // used.
        Intent intent = !action.isEmpty() ? new Intent(action).setPackage(app.getPackageName())
                : name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        for (String key : System.getProperties().stringPropertyNames()) {
            if (!key.startsWith("extra.")) continue;
            String value = System.getProperty(key);
            // At most nine digits always fit in an int, so parseInt cannot overflow; a ten-digit
            // number is passed as a String.
            if (value.matches("-?\\d{1,9}")) intent.putExtra(key.substring(6), Integer.parseInt(value));
            else if (value.matches("true|false")) intent.putExtra(key.substring(6), Boolean.parseBoolean(value));
            else intent.putExtra(key.substring(6), value);
        }
        // Stays null for a broadcast until the app starts an activity.
        ActivityController<? extends Activity> current = null;
        if (action.isEmpty()) current = launch(intent);
        else app.sendBroadcast(intent);
        // Quarter-second steps, e.g. 10 s gives 40 steps.
        long steps = Long.getLong("seconds", 10) * 4;
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(250); // the app's own threads (the analytics' workers, the downloads) run in real time
            // Every service started during the step is built and run; i + 1 gives each pass a
            // distinct start id.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                String type = service.getComponent() != null ? service.getComponent().getClassName()
                        : app.getPackageManager().resolveService(service, 0).serviceInfo.name; // by its action
                System.out.println("service: " + type);
                Robolectric.buildService(Class.forName(type).asSubclass(Service.class), service)
                        .create().startCommand(0, i + 1);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only intents naming a class can be built; any other started intent is just printed.
            if (next != null && next.getComponent() != null) {
                // An activity that finished itself has already left, so it is not paused again.
                if (current != null && !current.get().isFinishing()) current.pause().stop();
                current = launch(next);
            } else if (next != null) {
                System.out.println("started: " + next);
            }
        }
        // A last screenshot after the looper has run, showing the screen as it settled.
        if (current != null) shot(current.get());
        for (StandInServer.Received r : server.received) System.out.println("server got: " + r.method + " " + r.path);
        server.close();
    }

    /** The stand-in server on a copy of dir in target/server, the stand-in APK in place of each empty *.apk. */
    static StandInServer serve(File dir) throws Exception {
        // Copying keeps the source tree unchanged when an empty .apk is replaced.
        Path from = dir.toPath(), to = Paths.get("target", "server");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // Only an empty .apk is replaced by target/app.ap_; a .apk with content is copied
                // as is.
                boolean apk = file.toString().endsWith(".apk") && Files.size(file) == 0;
                Files.copy(apk ? Paths.get("target", "app.ap_") : file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (NoSuchFileException none) {
            Files.createDirectories(to);
        }
        StandInServer server = new StandInServer(to.toFile()).useAsProxy();
        System.out.println("stand-in server: " + server.url());
        return server;
    }

    /**
     * Builds the activity through resume and visible, then takes its screenshot.
     */
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        System.out.println("screen: " + type.getName());
        shot(controller.get());
        return controller;
    }

    /** The activity's window with the dialog showing over it, if any. */
    private void shot(Activity activity) throws Exception {
        // Runs pending main-thread work so the drawn frame includes it.
        ShadowLooper.idleMainLooper();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, dm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), canvas, dm);
        }
        // Created if missing; files are named like 01-FlashLightActivity.png.
        File dir = new File(System.getProperty("shot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * A view never laid out is measured and laid out here, at most the screen's size.
     */
    private static void draw(View root, Canvas canvas, DisplayMetrics dm) {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        canvas.save();
        // Centres the view: a 600 px wide dialog on the 720 px (360dp at xhdpi) screen is shifted
        // right by 60 px.
        canvas.translate((dm.widthPixels - root.getWidth()) / 2f, (dm.heightPixels - root.getHeight()) / 2f);
        root.draw(canvas);
        canvas.restore();
    }
}
