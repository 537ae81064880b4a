/*
 * Drives GetCampaignsService against a local GatewayServer whose configuration lines define the
 * account, SMS campaigns and USSD requests. signIn() starts the server and stores its URL and user
 * 7. startService() builds the service from the intent the app last started. radioSends() plays
 * the radio's sent results and runs intent services so message statuses reach the server.
 * Assertions read the server's log through logged() and the last multipart SMS through sent(), and
 * stop() runs after each test to destroy the service and stop the server.
 */
package cz.garlelia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UssdResponse;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import cz.garlelia.Phone;
import cz.garlelia.R;
import cz.garlelia.stub.GatewayServer;
import cz.garlelia.ui.MunicipalActivity;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class GetCampaignsServiceTest {
    /**
     * Account line the server returns; its number and valid-until values are expected in the
     * settings after a sync.
     */
    private static final String ACCOUNT = "account key=K1 user=7 number=CZ-0042 valid=2027-12-31";
    private final Application app = Phone.app();
    private GatewayServer server;
    /**
     * Null until startService(), which is why stop() checks it.
     */
    private ServiceController<GetCampaignsService> service;

    @After
    public void stop() {
        if (service != null) service.destroy();
        // server is set by signIn(), which every test calls first.
        server.stop();
    }

    /** A signed-in user on the stand-in server, one SIM in slot 0, the permissions granted. */
    private ShadowSmsManager signIn(String... config) throws Exception {
        server = Phone.server(config);
        app.getSharedPreferences("PREF_SETTINGS", 0).edit()
                .putString("PREF_SERVER", Phone.url(server)).putInt("PREF_USER_ID", 7).commit();
        Phone.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()));
        // Subscription 1 in slot 0 is the only SIM, and campaign SMS are read from its SmsManager.
        return shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
    }

    /** Builds the service the app has just started, as the platform would. */
    private void startService() {
        // Takes the oldest started-service intent not yet consumed and checks that it targets
        // GetCampaignsService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GetCampaignsService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(GetCampaignsService.class, intent).create().startCommand(0, 1);
    }

    private String sent(ShadowSmsManager sms) {
        // Campaign messages go out as multipart SMS, so only that record is read; it stays null
        // until the first send.
        var last = sms.getLastSentMultipartTextMessageParams();
        return last == null ? null : last.getDestinationAddress();
    }

    /** Plays the radio: every part of the last SMS is sent, then the status service runs. */
    private void radioSends(ShadowSmsManager sms) throws Exception {
        // Every part's sent intent reports RESULT_OK, so the whole multipart message counts as
        // sent.
        for (PendingIntent sentIntent : sms.getLastSentMultipartTextMessageParams().getSentIntents()) {
            sentIntent.send(app, Activity.RESULT_OK, null);
        }
        Phone.idle();
        // Status reporting runs as an intent service and is run only by this call.
        Phone.runIntentServices();
    }

    /** Whether one line of the server's log holds all the parts. */
    private boolean logged(String... parts) {
        // All parts must appear in one line, so pieces spread over different lines do not match.
        return server.log().stream().anyMatch(l -> List.of(parts).stream().allMatch(l::contains));
    }

    @Test
    public void campaignMessagesGoOneAfterAnotherAndAccountIsStored() throws Exception {
        ShadowSmsManager sms = signIn(ACCOUNT,
                "sms group=G1 user=7 id=101 number=+420601000101 text=First",
                "sms group=G1 user=7 id=102 number=+420601000102 text=Second");
        GetCampaignsService.enqueue(app, false);
        startService();
        Phone.waitFor("first SMS", () -> sent(sms) != null, 5000);
        // A short pause in which the second message must not go out, because the first has no sent
        // result yet.
        Thread.sleep(300);
        assertEquals("+420601000101", sent(sms));
        // The first message's result lets the service send the next one.
        radioSends(sms);
        Phone.waitFor("second SMS", () -> "+420601000102".equals(sent(sms)), 5000);
        radioSends(sms);
        // Both messages are reported to the server with status Sent, each in its own log line.
        assertTrue(server.log().toString(), logged("STATUS", "\"ID\":101", "\"Sent\"") && logged("STATUS", "\"ID\":102", "\"Sent\""));
        var settings = app.getSharedPreferences("PREF_SETTINGS", 0);
        assertEquals("CZ-0042", settings.getString(MunicipalAccount.ACCOUNT_NUMBER, null));
        assertEquals("2027-12-31", settings.getString(MunicipalAccount.VALID_UNTIL, null));
    }

    @Test
    public void cancelFromNotificationStopsTheCampaign() throws Exception {
        ShadowSmsManager sms = signIn(ACCOUNT,
                "sms group=G9 user=7 id=901 number=+420601000901 text=First",
                "sms group=G9 user=7 id=902 number=+420601000902 text=Second");
        GetCampaignsService.enqueue(app, false);
        startService();
        Phone.waitFor("first SMS", () -> sent(sms) != null, 5000);
        // The dashboard, opened meanwhile, starts the running service again.
        var dashboard = Robolectric.buildActivity(MunicipalActivity.class).setup();
        // Delivers the intent the dashboard started as a second start command to the running
        // service.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The campaign's foreground notification carries the cancel action first.
        var notification = shadowOf(service.get()).getLastForegroundNotification();
        // The cancel action's intent goes to the dashboard, which is expected to tell the server
        // to cancel group G9.
        dashboard.newIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        Phone.waitFor("cancel at the server", () -> logged("CANCEL G9"), 5000);
        // A notification without actions shows the service has left the campaign.
        Phone.waitFor("campaign left", () -> shadowOf(service.get()).getLastForegroundNotification().actions == null, 5000);
        radioSends(sms);
        // The second message never went out, even after the first one's result arrived.
        assertEquals("+420601000901", sent(sms));
    }

    @Test
    public void ussdAnswersAndFailuresReachTheServer() throws Exception {
        signIn(ACCOUNT, "ussd user=7 id=5 slot=0 request=*100#", "ussd user=7 id=6 slot=0 request=*999#");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // createForSubscriptionId(1) returns this same manager, so USSD calls reach the binder
        // registered below.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        // The phone's telephony service: *100# is answered, anything else fails.
        Binder binder = new Binder();
        // Only asBinder and handleUssdRequest are answered, and every call returns null. args[1]
        // is the USSD code and args[2] the receiver that gets the result.
        ITelephony phone = (ITelephony) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ITelephony.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    if (method.getName().equals("handleUssdRequest")) {
                        // "*100#" succeeds with "Credit 42"; any other code fails with
                        // USSD_ERROR_SERVICE_UNAVAIL, whose value -2 appears in the expected log
                        // line.
                        boolean known = args[1].equals("*100#");
                        Bundle reply = new Bundle();
                        reply.putParcelable("USSD_RESPONSE", new UssdResponse((String) args[1], known ? "Credit 42" : ""));
                        ((ResultReceiver) args[2]).send(known ? TelephonyManager.USSD_RETURN_SUCCESS
                                : TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL, reply);
                    }
                    return null;
                });
        // attachInterface makes queryLocalInterface on the binder return the proxy itself.
        binder.attachInterface(phone, ITelephony.class.getName());
        // Registered as the telephony service so TelephonyManager talks to this proxy.
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, phone);
        GetCampaignsService.enqueue(app, false);
        startService();
        // Request 5 reports its answer, and request 6 reports the failure code.
        Phone.waitFor("USSD answers", () -> logged("USSD 5 Credit 42") && logged("USSD 6 USSD failed: -2"), 5000);
    }

    @Test
    public void dashboardShowsOnlineWhileContactIsRecent() throws Exception {
        signIn(ACCOUNT);
        Phone.online();
        // Taken before the dashboard is built, so any contact recorded afterwards counts.
        long start = System.currentTimeMillis();
        TextView connection = Robolectric.buildActivity(MunicipalActivity.class).setup().get()
                .findViewById(R.id.municipal_connection);
        // The intent taken here is the one started while the dashboard was set up; this test calls
        // enqueue only later.
        startService();
        String online = app.getString(R.string.dashboard_gateway_online);
        // Online needs both a contact no earlier than start and the dashboard showing the online
        // text.
        Phone.waitFor("online", () -> GetCampaignsService.lastContactMillis() >= start
                && online.contentEquals(connection.getText()), 5000);
        // With the server stopped, the next run cannot reach it, and the dashboard is expected to
        // switch to unavailable.
        server.stop();
        GetCampaignsService.enqueue(app, true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Phone.waitFor("not online", () -> app.getString(R.string.municipal_connection_unavailable)
                .contentEquals(connection.getText()), 5000);
    }
}
