/*
 * Runs the app end to end under Robolectric against the server named by -Dserver, with the key
 * from -Dkey (by default a local server and K1). It prepares a simulated phone and launches
 * StartActivity, granting any permissions it asks for. It then signs in through LoginActivity and
 * opens the dashboard. It starts the GetCampaignsService the dashboard asked for and, for 30
 * seconds, confirms every SMS and MMS the app hands to SmsManager. Screen texts, sent messages and
 * toasts are printed to standard output; the toasts field keeps track of which toasts were already
 * printed.
 */
package cz.garlelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.garlelia.services.GetCampaignsService;
import cz.garlelia.ui.LoginActivity;
import cz.garlelia.ui.MunicipalActivity;
import cz.garlelia.ui.StartActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine: launches StartActivity in Robolectric as the phone would, signs
 * up with -Dserver and -Dkey, prints what each screen shows, and plays the phone's part while the
 * gateway service sends the server's campaigns. Not a test (its name does not end in Test):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dserver=... -Dkey=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Number of toasts already printed, compared by toasts() with ShadowToast.shownToastCount().
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8089/");
        String key = System.getProperty("key", "K1");
        // The phone: an id, one SIM in slot 0 in service, a charged battery, a working network.
        Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setDisplayName("Work SIM").buildSubscriptionInfo()));
        TelephonyManager telephony = Phone.app().getSystemService(TelephonyManager.class);
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(telephony).setServiceState(inService);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        Phone.online();
        // Sticky, so code that reads the battery state without a receiver gets this value: level
        // 80 of scale 100, i.e. 80 percent and charging.
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Runs before any activity so WorkManager exists when LoginActivity queues
        // UpdateTokenWorker.
        Phone.boot();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Null when StartActivity asked for no permissions; otherwise every requested one is
        // granted and reported back as granted, as if the user approved all of them.
        var request = shadowOf(start).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Permissions asked: " + Arrays.toString(request.requestedPermissions));
            Phone.grant(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_server)).setText(server);
        ((EditText) login.findViewById(R.id.login_key)).setText(key);
        show("Sign-up", login);
        login.findViewById(R.id.login_sign_in).performClick();
        // The Retrofit callback runs only when the main looper is idled, which waitFor does. The
        // wait ends when login finishes (success) or a toast appears (failure), for up to 15 s.
        Phone.waitFor("the server's answer", () -> login.isFinishing() || toasts(), 15000);
        // When isFinishing() is already true the condition never calls toasts(), so a toast shown
        // in the same pass is printed here.
        toasts();
        Intent next = started(MunicipalActivity.class);
        // No dashboard was started, meaning sign-in failed, so the run ends.
        if (next == null) return;

        MunicipalActivity dashboard = Robolectric.buildActivity(MunicipalActivity.class, next).setup().get();
        Phone.idle();
        show("Dashboard", dashboard);

        // The platform creates the gateway service that the dashboard started.
        Intent service;
        // Discards other started services until the gateway service's intent is found; null means
        // the dashboard never started it.
        while ((service = shadowOf(Phone.app()).getNextStartedService()) != null
                && !service.getComponent().getClassName().equals(GetCampaignsService.class.getName())) { }
        if (service == null) return;
        var gateway = Robolectric.buildService(GetCampaignsService.class, service).create().startCommand(0, 1);

        // The phone's radio: every SMS and MMS handed over is sent and delivered.
        ShadowSmsManager radio = shadowOf(Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(1));
        // Each pass takes only the last recorded SMS and MMS, clears them so none is confirmed
        // twice, and fires their sent and delivery results with RESULT_OK. It then runs the intent
        // services those results started so their status reports reach the server.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            List<PendingIntent> results = new ArrayList<>();
            var sms = radio.getLastSentMultipartTextMessageParams();
            if (sms != null) {
                System.out.println("SMS to " + sms.getDestinationAddress() + ": " + String.join("", sms.getParts()));
                results.addAll(sms.getSentIntents());
                // Delivery intents are null when the message was sent without a delivery report.
                if (sms.getDeliveryIntents() != null) results.addAll(sms.getDeliveryIntents());
                radio.clearLastSentMultipartTextMessageParams();
            }
            var mms = radio.getLastSentMultimediaMessageParams();
            if (mms != null) {
                System.out.println("MMS " + mms.getContentUri());
                results.add(mms.getSentIntent());
                radio.clearLastSentMultimediaMessageParams();
            }
            for (PendingIntent result : results) result.send(Phone.app(), Activity.RESULT_OK, null);
            Phone.idle();
            Phone.runIntentServices();
            toasts();
            Thread.sleep(200);
        }
        // Opens the phone checks panel so the final printout includes it.
        dashboard.findViewById(R.id.municipal_diagnostics_toggle).performClick();
        show("Dashboard, phone checks open", dashboard);
        gateway.destroy();
    }

    /** The next activity the app started of that class, or null. */
    private static Intent started(Class<?> screen) {
        Intent intent;
        // Consumes, and so drops, every started intent whose component is missing or of another
        // class; returns null once the queue is empty.
        while ((intent = shadowOf(Phone.app()).getNextStartedActivity()) != null
                && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName()))) { }
        return intent;
    }

    private void show(String screen, Activity activity) {
        // Idling first lets posted layout and text updates reach the views before they are read.
        Phone.idle();
        System.out.println("== " + screen);
        print(activity.getWindow().getDecorView());
        toasts();
    }

    /**
     * Walks visible views depth-first and skips hidden subtrees. Buttons and edit fields are
     * TextViews too, so their labels and contents print; newlines become " / " to keep each text
     * on one line.
     */
    private void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && text.getText().length() > 0) {
            System.out.println(text.getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }

    /** Prints the latest toast when one was shown since the last call. */
    private boolean toasts() {
        // Only the latest toast is printed, so when two appeared since the last call the earlier
        // one is not shown.
        if (ShadowToast.shownToastCount() == toasts) return false;
        toasts = ShadowToast.shownToastCount();
        System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        return true;
    }
}
