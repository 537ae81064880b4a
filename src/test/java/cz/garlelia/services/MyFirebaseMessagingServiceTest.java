package cz.garlelia.services;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import cz.garlelia.Phone;
import cz.garlelia.stub.GatewayServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private final Application app = Phone.app();
    private GatewayServer server;

    @Before
    public void signIn() throws Exception {
        server = Phone.server("account key=K1 user=7 number=CZ-0042 valid=2027-12-31");
        app.getSharedPreferences("PREF_SETTINGS", 0).edit()
                .putString("PREF_SERVER", Phone.url(server)).putInt("PREF_USER_ID", 7).commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** FCM hands the app a push or a new token by starting its messaging service. */
    private void deliver(Intent intent) {
        Robolectric.buildService(MyFirebaseMessagingService.class, intent.setClass(app, MyFirebaseMessagingService.class))
                .create().startCommand(0, 1);
    }

    @Test
    public void pushWakesTheRunningServiceAtOnce() {
        long start = System.currentTimeMillis();
        GetCampaignsService.enqueue(app, false);
        var service = Robolectric.buildService(GetCampaignsService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Phone.waitFor("first round", () -> GetCampaignsService.lastContactMillis() >= start, 5000);
        long first = GetCampaignsService.lastContactMillis();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GetCampaignsService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        deliver(new Intent());
        Intent wake = shadowOf(app).getNextStartedService();
        assertNotNull("push dropped", wake);
        service.withIntent(wake).startCommand(0, 2);
        Phone.waitFor("fetch on push", () -> GetCampaignsService.lastContactMillis() != first, 5000);
        service.destroy();
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        GetCampaignsServiceTest.online(app);
        // Phone.boot() starts WorkManager once a JVM (androidx.startup caches it): start it for this application.
        for (String instance : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(instance);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        deliver(new Intent().putExtra("token", "tok-4"));
        Phone.waitFor("token at the server", () -> server.log().contains("TOKEN a1b2 tok-4"), 5000);
    }
}
