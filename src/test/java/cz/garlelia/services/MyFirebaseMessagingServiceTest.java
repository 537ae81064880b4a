/*
 * Robolectric tests of the app's messaging service. A push should start GetCampaignsService, which
 * then records a contact, and a second push while that service is listed as running should start
 * nothing. An intent with a token should send that token to the gateway server together with the
 * device's Android ID. Before each test, signIn starts a fresh GatewayServer with one account and
 * stores its address and user, and stop shuts that server down afterwards.
 */
package cz.garlelia.services;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;


import cz.garlelia.Phone;
import cz.garlelia.stub.GatewayServer;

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
        // The account's user=7 and the PREF_USER_ID of 7 stored just below name the same user.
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
    public void pushFetchesAtOnceUnlessTheServiceRuns() {
        // Taken before the push, so a last contact at or after this time can only come from the
        // fetch this push triggers.
        long start = System.currentTimeMillis();
        deliver(new Intent());
        // Robolectric only records that a service was started. The test builds and runs the
        // service the push asked for itself.
        var service = Robolectric.buildService(GetCampaignsService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Phone.waitFor("fetch on push", () -> GetCampaignsService.lastContactMillis() >= start, 5000);
        // ActivityManager is made to report GetCampaignsService as running, so the next push must
        // see it and queue no second start.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GetCampaignsService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        deliver(new Intent());
        // getNextStartedService gives null when nothing was started since the last start was taken
        // off.
        assertNull("a second fetch queued", shadowOf(app).getNextStartedService());
        // Stops the fetch service this test started by hand.
        service.destroy();
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        Phone.online();
        Phone.boot();
        // A known Android ID makes the server's log entry predictable: "TOKEN a1b2 tok-4".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The "token" extra makes FirebaseMessagingService treat the intent as a new token rather
        // than a push.
        deliver(new Intent().putExtra("token", "tok-4"));
        Phone.waitFor("token at the server", () -> server.log().contains("TOKEN a1b2 tok-4"), 5000);
    }
}
