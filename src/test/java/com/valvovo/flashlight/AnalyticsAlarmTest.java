package com.valvovo.flashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lanvenor.analytics.AlarmReceiver;
import com.lanvenor.analytics.PolicyParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/** Job 11: the analytics alarm, through the manifest's AlarmReceiver, against the stand-in endpoints. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAlarmTest {

    private static final String PREFS = "com.lanvenor.analytics.DotAnalytics_storedPreferences";
    private final Application app = RuntimeEnvironment.getApplication();

    private void alarm(String packageName, int requestCode) {
        app.sendBroadcast(new Intent(AlarmReceiver.FLUSH_TRIGGER).setPackage(app.getPackageName())
                .putExtra("packageName", packageName).putExtra("requestCode", requestCode));
        ShadowLooper.idleMainLooper();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private JSONObject stored(String key) throws Exception {
        return new JSONObject(app.getSharedPreferences(PREFS, 0).getString(key, "{}"));
    }

    private boolean flag(String name) {
        try {
            return stored("flag").getBoolean(name);
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void theAlarmPostsTheUserInfoFetchesThePolicyAndPostsTheLogsOfItsPriority() throws Exception {
        File root = Files.createTempDirectory("server").toFile(), policy = new File(app.getFilesDir(), "policy.xml");
        try (StandInServer server = new StandInServer(root)) {
            Files.writeString(new File(root, "putDataHttp").toPath(), "");
            Files.createDirectories(new File(root, "config").toPath());
            String served = "<Policy><PolicyVersion>1.0.7</PolicyVersion></Policy>";
            Files.writeString(new File(root, "config/policy").toPath(), served);
            Host.signedOnWifi(app);
            Host.analyticsPolicy(app, server.url());

            // the alarm's first start finds a new user and posts its info; code 4 fetches the policy
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_POLICY);
            await(() -> "1.0.7".equals(PolicyParser.POLICY_VERSION));
            assertEquals("POST", server.received("/config/policy").get(0).method);
            assertEquals(served, Files.readString(policy.toPath()));
            await(() -> server.received("/putDataHttp").size() == 1 && !flag("userInfoNewlyChanged"));

            // code 3 posts the changed user info and clears its flag
            app.getSharedPreferences(PREFS, 0).edit().putString("flag", stored("flag").put("userInfoChanged", true).toString()).commit();
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_FIXED);
            await(() -> server.received("/putDataHttp").size() == 2 && !flag("userInfoChanged"));
            StandInServer.Received userInfo = server.received("/putDataHttp").get(1);
            assertEquals("application/json", userInfo.headers.getFirst("Content-Type"));
            JSONObject sent = new JSONObject(new String(userInfo.body, "UTF-8"));
            assertEquals(app.getPackageName(), sent.getString("application"));
            assertEquals("3082010a0282010100c0ffee", sent.getString("signature"));

            File logs = new File(app.getFilesDir(), "analytics-logs"), gz = new File(logs, "events.p1.gz");
            logs.mkdirs();
            try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
                out.write("#2025-01-01 00:00:00.000 - UTF-8\t1.0.2\t1.6.1\tALIVE_EVENT\n".getBytes("UTF-8"));
            }
            byte[] archive = Files.readAllBytes(gz.toPath());
            alarm(app.getPackageName(), AlarmReceiver.REQUEST_CODE_VARIABLE_P1);
            await(() -> !gz.exists());
            List<StandInServer.Received> posts = server.received("/putDataHttp");
            StandInServer.Received log = posts.get(posts.size() - 1);
            assertEquals("application/gzip", log.headers.getFirst("Content-Type"));
            assertEquals(stored("userInfo").getString("appId"), log.headers.getFirst("AppId"));
            assertArrayEquals(archive, log.body);

            int before = server.received.size();
            alarm("com.other.app", AlarmReceiver.REQUEST_CODE_POLICY);
            Thread.sleep(500);
            assertEquals(before, server.received.size());
            assertFalse(flag("userInfoChanged"));
        }
    }
}
