/*
 * Robolectric tests of MunicipalActivity, the dashboard. The first test checks that it shows the
 * connection, last contact, SIM, battery and SMS activity; copies diagnostics, account and device
 * numbers; switches tabs; records the RCS check; and signs in again when the SIMs change. The
 * second checks that the activity list shows the latest SMS with their results. The third checks
 * that disconnect keeps the user when the server is unreachable, and otherwise signs out, clears
 * settings and the SMS log and opens LoginActivity. The open helper prepares server, settings,
 * permissions and SIMs before building the activity. The click and answer helpers let pending work
 * run after each tap.
 */
package cz.garlelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.garlelia.Phone;
import cz.garlelia.R;
import cz.garlelia.others.Common;
import cz.garlelia.services.GetCampaignsService;
import cz.garlelia.services.MunicipalSmsLog;
import cz.garlelia.stub.GatewayServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MunicipalActivityTest {
    /**
     * The app settings the dashboard reads and writes. The tests store the server and user here
     * and check the device id and the sign-out cleanup.
     */
    private final SharedPreferences settings = Phone.app().getSharedPreferences("PREF_SETTINGS", 0);
    private GatewayServer server;
    private MunicipalActivity dashboard;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signed up as the user at a fresh stand-in, where this phone is device 2, with one SIM. */
    private void open(int user) throws Exception {
        server = Phone.server("account key=K user=" + user + " number=N" + user + " valid=2030-01-01");
        // Order matters: "other" is registered first, so this phone's Android ID is the second
        // device.
        for (String id : new String[] {"other", Common.getAndroidId(Phone.app())})
            Common.getWebService(Phone.url(server)).registerDevice("K", id, "m", "[]", "15", "4.0.11", "en").execute();
        // Stores the server and user so the dashboard opens already signed in.
        settings.edit().putString("PREF_SERVER", Phone.url(server)).putInt("PREF_USER_ID", user).commit();
        Phone.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        sims(1);
        dashboard = Robolectric.buildActivity(MunicipalActivity.class).setup().get();
    }

    /**
     * Makes count SIMs active, with ids 1..count in slots 0..count-1, each named "Work". For
     * example, sims(2) gives subscriptions 1 and 2.
     */
    private static void sims(int count) {
        List<SubscriptionInfo> sims = new ArrayList<>();
        for (int i = 0; i < count; i++)
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i).setDisplayName("Work").buildSubscriptionInfo());
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
    }

    private String texts(int id) {
        return texts(dashboard.findViewById(id));
    }

    /** The texts shown in the view, joined by "|". */
    private static String texts(View view) {
        // A TextView gives its text. Any other view is read as a group whose children's texts are
        // joined depth-first, so every leaf must be a TextView. For example, a row holding "SIM 1"
        // and "Unknown" gives "SIM 1|Unknown", and an empty group gives "".
        if (view instanceof TextView text) return text.getText().toString();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.add(texts(((ViewGroup) view).getChildAt(i)));
        return String.join("|", all);
    }

    /**
     * Returns the first clipboard item's text, or null if nothing was ever copied. A tap that
     * copies nothing returns whatever was copied before.
     */
    private String click(int id) {
        dashboard.findViewById(id).performClick();
        Phone.idle();
        ClipData clip = Phone.app().getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    /**
     * Presses the given button of the most recently shown dialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Phone.idle();
    }

    @Test
    public void dashboardShowsTheGatewayAndItsChecksCopiesSwitchesTabsAndSignsInAgainOnNewSims() throws Exception {
        Phone.online();
        // A sticky battery broadcast with level 40 of scale 50, which is 40 * 100 / 50 = 80, shown
        // below as "80%".
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        open(61);
        // Runs the fetch service the dashboard started, since Robolectric does not run it by
        // itself.
        var gateway = Robolectric.buildService(GetCampaignsService.class,
                shadowOf(Phone.app()).getNextStartedService()).create().startCommand(0, 1);
        try {
            // Waits for both the online state and the stored device id 2 from the sign-in.
            Phone.waitFor("contact and sign-in", () -> texts(R.id.municipal_connection)
                    .equals("Gateway is online") && settings.getInt("municipal_device_id", 0) == 2, 10000);
            click(R.id.municipal_recheck);
            assertTrue(texts(R.id.municipal_last_contact).startsWith("Last contact: "));
            assertEquals("SIM 1: Work", texts(R.id.municipal_sim_status));
            assertEquals("SIM 1|Unknown", texts(R.id.dashboard_sims));
            assertEquals("80%", texts(R.id.dashboard_battery));
            assertEquals("No SMS activity yet", texts(R.id.dashboard_activity_rows));
            String diagnostics = click(R.id.dashboard_copy_diagnostics);
            assertTrue(diagnostics, diagnostics.contains("\nGateway is online\nLast contact: ") && diagnostics.endsWith("\nSIM 1: Unknown"));

            // The RCS help dialog records a check date on its positive button and resets to
            // unchecked on its neutral button.
            click(R.id.dashboard_rcs_help);
            answer(AlertDialog.BUTTON_POSITIVE);
            assertTrue(texts(R.id.dashboard_rcs_status).startsWith("Checked on "));
            click(R.id.dashboard_rcs_help);
            answer(AlertDialog.BUTTON_NEUTRAL);
            assertEquals("Not checked yet", texts(R.id.dashboard_rcs_status));

            // The account tab hides the scrolling dashboard and offers the account number and
            // device id for copying.
            click(R.id.dashboard_tab_account);
            assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_scroll).getVisibility());
            assertEquals("N61", click(R.id.dashboard_copy_account));
            assertEquals("2", click(R.id.dashboard_copy_device));
            click(R.id.dashboard_tab_services);
            assertEquals(View.VISIBLE, dashboard.findViewById(R.id.dashboard_services_panel).getVisibility());
            assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_account_panel).getVisibility());

            // The re-check signs in again only when the SIMs changed.
            assertEquals(3, server.log().size());
            // With three requests logged so far, a second SIM must make the re-check add a fourth
            // request, and that one is a sign-in.
            sims(2);
            click(R.id.municipal_recheck);
            Phone.waitFor("the second sign-in", () -> server.log().size() == 4, 10000);
            assertTrue(server.log().get(3).startsWith("SIGN-IN"));
        } finally {
            // Stops the hand-run fetch service even when an assertion failed.
            gateway.destroy();
        }
    }

    @Test
    public void activityListShowsTheLatestSmsAndTheirResults() throws Exception {
        open(64);
        // Two alerts are sent: the first reported as sent, the second as failed. The list shows
        // the newer one first, so Failed comes above Sent.
        for (int result : new int[] {Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE}) {
            MunicipalSmsLog.send(dashboard, MunicipalSmsLog.Kind.ALERT, 1, "+420601000001", "Battery low");
            // Firing the captured sent intent with the chosen result code delivers the send result
            // to the app.
            shadowOf(Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(1))
                    .getLastSentTextMessageParams().getSentIntent().send(Phone.app(), result, null);
        }
        Phone.idle();
        // The re-check refreshes the activity list before it is read.
        click(R.id.municipal_recheck);
        String rows = texts(R.id.dashboard_activity_rows);
        // Each ".+" matches the time shown before ": SIM 1".
        assertTrue(rows, rows.matches("Health alert\\|.+: SIM 1\\|Failed\\|Health alert\\|.+: SIM 1\\|Sent"));
    }

    @Test
    public void disconnectSignsOutClearsTheDataAndOpensSignUpAndAFailureKeepsTheUser() throws Exception {
        open(65);
        // Disconnect is only tried once the sign-in has stored device id 2.
        Phone.waitFor("the device id", () -> settings.getInt("municipal_device_id", 0) == 2, 10000);
        // Adds an SMS log entry, so that emptying the log can be checked after sign-out.
        MunicipalSmsLog.begin(dashboard, MunicipalSmsLog.Kind.ALERT, 1, 1);
        // The port is kept so that a new server can be started on the same address once the first
        // one is stopped.
        int port = server.port();
        server.stop();
        click(R.id.municipal_disconnect);
        answer(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("the failure", () -> ShadowToast.shownToastCount() > 0, 10000);
        assertEquals(dashboard.getString(R.string.municipal_disconnect_error), ShadowToast.getTextOfLatestToast());
        assertEquals(65, settings.getInt("PREF_USER_ID", 0));

        // The new server, with an empty account list, still takes the sign-out request.
        server = GatewayServer.start(Files.writeString(Files.createTempFile("gateway", ".conf"), ""), port);
        click(R.id.municipal_disconnect);
        answer(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor("the sign-out", dashboard::isFinishing, 10000);
        // The list's string form starts with "[", so the first word shows the first logged request
        // is SIGN-OUT.
        assertEquals("[SIGN-OUT", server.log().toString().split(" ")[0]);
        // After sign-out only the municipal_activation_run setting remains.
        assertEquals(Set.of("municipal_activation_run"), settings.getAll().keySet());
        assertTrue(MunicipalSmsLog.latest(dashboard, 4).isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
