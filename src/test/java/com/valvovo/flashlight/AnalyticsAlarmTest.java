/*
 * Exercises the analytics library's alarm handling by sending AlarmReceiver.FLUSH_TRIGGER
 * broadcasts that carry a packageName and a requestCode. It then checks what reaches an HTTP
 * server, and what the library leaves in its preferences and files. The policy code fetches
 * config/policy into policy.xml. The fixed code posts changed user info. The P1 code uploads the
 * priority 1 gzip archive and deletes it once sent. A broadcast naming another package is not
 * acted on. The work runs on the AnalyticsWorker thread, so tests either poll with await or post
 * behind the worker's queue with workerIdle. setUp clears the library's static preferences so each
 * test binds them afresh.
 */
package com.valvovo.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanvenor.analytics.AlarmReceiver;
import com.lanvenor.analytics.DotAnalytics;
import com.lanvenor.analytics.PolicyParser;
import com.lanvenor.analytics.StoredPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** The analytics alarm, through the manifest's AlarmReceiver, against the stand-in endpoints. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAlarmTest {

    /**
     * The library's own preference file, read directly to inspect the JSON it stores under "flag"
     * and "userInfo".
     */
    private static final String PREFS = "com.lanvenor.analytics.DotAnalytics_storedPreferences";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // each test is a new process: the analytics' preferences are bound to the first context given
        ReflectionHelpers.setStaticField(StoredPreferencesUtils.class, "preferences", null);
    }

    private void alarm(String packageName, int requestCode) {
        // setPackage limits delivery to this app, where the manifest's AlarmReceiver picks it up.
        app.sendBroadcast(new Intent(AlarmReceiver.FLUSH_TRIGGER).setPackage(app.getPackageName())
                .putExtra("packageName", packageName).putExtra("requestCode", requestCode));
        // Idling delivers the broadcast on the main looper; anything the receiver hands to the
        // worker thread may still be running afterwards.
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and the final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the analytics worker has handled what was sent to it so far. */
    private static void workerIdle() throws InterruptedException {
        // Of the threads with this name, the one with the highest id is the most recently created,
        // so an older worker left in the JVM is not chosen.
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("com.lanvenor.analytics.AnalyticsWorker")).max(Comparator.comparingLong(Thread::getId)).get();
        CountDownLatch idle = new CountDownLatch(1);
        // Handler messages run in order, so the latch counts down only after everything already
        // queued on the worker's looper has run.
        new Handler(((HandlerThread) worker).getLooper()).post(idle::countDown);
        assertTrue(idle.await(10, TimeUnit.SECONDS));
    }

    /** A priority 1 archive of one logged line, as the log roller leaves it. */
    private File p1Archive() throws Exception {
        // Writes a gzip file holding one log line under analytics-logs, named for priority 1, and
        // returns it for existence checks.
        File logs = new File(app.getFilesDir(), "analytics-logs"), gz = new File(logs, "events.p1.gz");
        logs.mkdirs();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("#2025-01-01 00:00:00.000 - UTF-8\t1.0.2\t1.6.1\tALIVE_EVENT\n".getBytes("UTF-8"));
        }
        return gz;
    }

    private JSONObject stored(String key) throws Exception {
        // A missing key reads as an empty JSON object rather than failing.
        return new JSONObject(app.getSharedPreferences(PREFS, 0).getString(key, "{}"));
    }

    private boolean flag(String name) {
        try {
            return stored("flag").getBoolean(name);
        } catch (Exception e) {
            // A missing or unreadable flag counts as true, so waiting on !flag holds until the
            // flag is stored and false.
            return true;
        }
    }

    @Test
    public void theAlarmPostsTheUserInfoFetchesThePolicyAndPostsTheLogsOfItsPriority() throws Exception {
        // root is the directory the server answers from; policy.xml is where the library keeps the
        // policy it fetched.
        File root = Files.createTempDirectory("server").toFile(), policy = new File(app.getFilesDir(), "policy.xml");
        try (StandInServer server = new StandInServer(root)) {
            // An empty file gives the putDataHttp endpoint an answer.
            Files.writeString(new File(root, "putDataHttp").toPath(), "");
            Files.createDirectories(new File(root, "config").toPath());
            // Version 1.0.7 is the marker awaited below to tell that this body was fetched and
            // parsed.
            String served = "<Policy><PolicyVersion>1.0.7</PolicyVersion></Policy>";
            Files.writeString(new File(root, "config/policy").toPath(), served);
            Host.signedOnWifi(app);
            Host.analyticsPolicy(app, server.url());

            // the alarm's first start finds a new user and posts its info; code 4 fetches the policy
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_POLICY);
            // The static POLICY_VERSION changes only once the served policy is loaded.
            await(() -> "1.0.7".equals(PolicyParser.POLICY_VERSION));
            // The policy is fetched with POST, not GET.
            assertEquals("POST", server.received("/config/policy").get(0).method);
            // The file on disk equals the served body exactly.
            assertEquals(served, Files.readString(policy.toPath()));
            // The new user's info is the first putDataHttp request, and sending it clears
            // userInfoNewlyChanged.
            await(() -> server.received("/putDataHttp").size() == 1 && !flag("userInfoNewlyChanged"));

            // code 3 posts the changed user info and clears its flag
            app.getSharedPreferences(PREFS, 0).edit().putString("flag", stored("flag").put("userInfoChanged", true).toString()).commit();
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_FIXED);
            await(() -> server.received("/putDataHttp").size() == 2 && !flag("userInfoChanged"));
            StandInServer.Received userInfo = server.received("/putDataHttp").get(1);
            // User info goes out as JSON naming the app's package and the signature value checked
            // as it stands.
            assertEquals("application/json", userInfo.headers.getFirst("Content-Type"));
            JSONObject sent = new JSONObject(new String(userInfo.body, "UTF-8"));
            assertEquals(app.getPackageName(), sent.getString("application"));
            assertEquals("3082010a0282010100c0ffee", sent.getString("signature"));

            File logs = new File(app.getFilesDir(), "analytics-logs"), gz = new File(logs, "events.p1.gz");
            logs.mkdirs();
            try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
                out.write("#2025-01-01 00:00:00.000 - UTF-8\t1.0.2\t1.6.1\tALIVE_EVENT\n".getBytes("UTF-8"));
            }
            // The bytes are read before the alarm because a successful upload deletes the file.
            byte[] archive = Files.readAllBytes(gz.toPath());
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
            // The archive's deletion marks the upload as done.
            await(() -> !gz.exists());
            List<StandInServer.Received> posts = server.received("/putDataHttp");
            // The log upload is the latest putDataHttp request.
            StandInServer.Received log = posts.get(posts.size() - 1);
            assertEquals("application/gzip", log.headers.getFirst("Content-Type"));
            // The AppId header carries the appId held in the stored user info.
            assertEquals(stored("userInfo").getString("appId"), log.headers.getFirst("AppId"));
            // The archive is posted unchanged, byte for byte.
            assertArrayEquals(archive, log.body);

            int before = server.received.size();
            alarm("com.other.app", AlarmReceiver.REQUEST_CODE_POLICY);
            // Nothing is expected to happen, so a fixed wait is used instead of a condition.
            Thread.sleep(500);
            // The broadcast for com.other.app sent no request and left userInfoChanged false.
            assertEquals(before, server.received.size());
            assertFalse(flag("userInfoChanged"));
        }
    }

    @Test
    public void theAlarmsGoOnWhenTheServerAnswersNoContent() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // Port 0 on the loopback address picks a free port.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            got.add(exchange.getRequestURI().getPath());
            // A length of -1 sends 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            Host.signedOnWifi(app);
            Host.analyticsPolicy(app, "http://127.0.0.1:" + http.getAddress().getPort());
            // Loads the policy on the test thread before any alarm is sent.
            PolicyParser.getInstance(app).loadPolicys();

            // code 4 asks for the policy, and the new user's info goes out: both answered 204
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_POLICY);
            // The two requests may arrive in either order.
            await(() -> got.contains("/config/policy") && got.contains("/putDataHttp"));
            // a p1 archive answered 204 is kept, with an alarm of its own to send it again
            File gz = p1Archive();
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
            // The third request is the P1 upload.
            await(() -> got.size() == 3);
            // the next policy alarm is still handled
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_POLICY);
            await(() -> got.size() == 4);
            // The fourth request, to the policy path, shows a 204 answer did not stop later
            // alarms.
            assertEquals("/config/policy", got.get(3));
            assertTrue(gz.exists());
            // Listener alarms have no PendingIntent, so operation is checked for null before its
            // saved intent's requestCode is read.
            assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(alarm ->
                    alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1) == 1));
        } finally {
            // Stops the server without waiting.
            http.stop(0);
        }
    }

    @Test
    public void aLogHeldForWifiIsSentOnWifi() throws Exception {
        File root = Files.createTempDirectory("server").toFile(), policy = new File(app.getFilesDir(), "policy.xml");
        try (StandInServer server = new StandInServer(root)) {
            Files.writeString(new File(root, "putDataHttp").toPath(), "");
            Host.signedOnWifi(app);
            Host.analyticsPolicy(app, server.url());
            // logs go on wifi only, after one wait for it
            Files.writeString(policy.toPath(), Files.readString(policy.toPath()).replace("</Policy>", "<TransmitPolicy>0</TransmitPolicy>"
                    + "<WaitWifiTimesLimit>1</WaitWifiTimesLimit><WaitOnlineTimesLimit>1</WaitOnlineTimesLimit></Policy>"));
            // Reloads the policy so the new limits apply to the next alarms.
            PolicyParser.getInstance(app).loadPolicys();
            File gz = p1Archive();

            // Makes a connected mobile network the active one, so wifi is not available.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
            // Waiting for the worker after each alarm ensures both alarms were fully handled on
            // mobile before the archive is checked.
            workerIdle();
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
            workerIdle();
            // Two alarms on mobile leave the archive unsent.
            assertTrue(gz.exists());

            Host.signedOnWifi(app);
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
            await(() -> !gz.exists());
            // Exactly one gzip upload reached the server, sent after the return to wifi.
            assertEquals(1, server.received("/putDataHttp").stream().filter(r -> "application/gzip".equals(r.headers.getFirst("Content-Type"))).count());
        }
    }

    @Test
    public void anErrorTrackedAtTheStartIsTaken() {
        Host.signedOnWifi(app);
        // the tracker's thread, which loads the policy, waits here until the error is tracked
        synchronized (PolicyParser.class) {
            // Passes if trackError returns without throwing while the test thread holds the
            // PolicyParser monitor.
            DotAnalytics.getInstance(app).trackError("START_ERROR");
        }
    }
}
