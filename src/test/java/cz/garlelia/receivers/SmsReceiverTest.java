/*
 * Exercises the app's handling of incoming SMS under Robolectric. Each test first calls phone() to
 * write the server, user and sync flag into PREF_SETTINGS and to expose one active subscription.
 * It then broadcasts an SMS_RECEIVED intent whose PDUs are assembled by sms() and deliverPdu().
 * Results are read back from the ReceivedMessage box through stored(), from the local
 * GatewayServer's log, from WorkManager's unique work, and from the shadowed SmsManager and
 * dashboard views. Each test uses its own user ID, so stored() sees only that test's rows.
 */
package cz.garlelia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.garlelia.Phone;
import cz.garlelia.R;
import cz.garlelia.models.ReceivedMessage;
import cz.garlelia.models.ReceivedMessage_;
import cz.garlelia.services.ForwardReceivedMessages;
import cz.garlelia.stub.GatewayServer;
import cz.garlelia.ui.MunicipalActivity;
import cz.garlelia.workers.SyncReceivedMessagesWorker;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    @Test
    public void twoPartSmsIsStoredAsOneAndUploaded() throws Exception {
        GatewayServer server = Phone.server();
        // Received-message sync starts off here, so the click on the dashboard's incoming control
        // below is the step in this test that has to turn it on before the SMS arrives.
        phone(Phone.url(server), 61, false);
        MunicipalActivity dashboard = Robolectric.buildActivity(MunicipalActivity.class).setup().get();
        dashboard.findViewById(R.id.municipal_incoming).performClick();
        // The PDU timestamp holds only whole seconds, so the send time is cut to a second boundary
        // before it is formatted into the expected sentDate, then moved a minute earlier; for
        // example 1700000123456 ms becomes 1700000123000, then 1700000063000.
        long sent = System.currentTimeMillis() / 1000 * 1000 - 60_000;
        // Two parts of one concatenated message; the assertion below expects a single stored row,
        // and the upload expects both texts joined.
        Phone.app().sendBroadcast(sms(sent, "Dobrý den, ", "obecní úřad"));
        Phone.idle();
        assertEquals(1, stored(61).size());
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(sent));
        // Only the prefix up to receivedDate is matched, because the received time is set by the
        // app when it handles the broadcast.
        String upload = "RECEIVED [{\"number\":\"+420601123456\",\"message\":\"Dobrý den, obecní úřad\","
                + "\"simSlot\":1,\"sentDate\":\"" + date + "\",\"receivedDate\":";
        // Waits until the server has logged that upload and the row has also left the store.
        Phone.waitFor("upload", () -> server.log().stream().anyMatch(line -> line.startsWith(upload))
                && stored(61).isEmpty(), 10_000);
    }

    @Test
    public void switchOffStoresNothingAndFailedUploadIsKeptForRetry() throws Exception {
        GatewayServer down = Phone.server();
        // The server is stopped before its URL is stored, so every upload attempt in this test
        // fails.
        down.stop();
        phone(Phone.url(down), 62, false);
        Phone.app().sendBroadcast(sms(System.currentTimeMillis(), "Hello"));
        Phone.idle();
        // With sync off the receiver keeps nothing, not even for a later upload.
        assertTrue(stored(62).isEmpty());
        // Turning the flag on directly, with no dashboard, then sending the same text again is
        // expected to store it.
        Phone.app().getSharedPreferences("PREF_SETTINGS", 0).edit().putBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", true).commit();
        Phone.app().sendBroadcast(sms(System.currentTimeMillis(), "Hello"));
        // ENQUEUED after one run attempt means the work ran once, failed against the stopped
        // server and was put back for a retry rather than dropped; the row is expected to stay
        // stored.
        Phone.waitFor("a failed attempt", () -> work(WorkInfo.State.ENQUEUED, 1), 10_000);
        assertEquals(1, stored(62).size());
        WorkManager.getInstance(Phone.app()).cancelAllWork(); // its retry must not reach a later test's server
    }

    @Test
    public void periodicSyncUploadsStoredMessages() throws Exception {
        GatewayServer server = Phone.server();
        phone(Phone.url(server), 64, false);
        // The row is put straight into the box, bypassing the receiver, as if it had been kept
        // before the sync ran.
        ReceivedMessage stored = new ReceivedMessage();
        stored.setServer(Phone.url(server));
        stored.setUserID(64);
        stored.setNumber("+420601123456");
        stored.setMessage("Stored earlier");
        ReceivedMessage.getBox(Phone.app()).put(stored);
        // Nothing is broadcast in this test, so the upload can only come from the stored row.
        SyncReceivedMessagesWorker.enqueueWork(Phone.app(), Phone.url(server), 64);
        Phone.waitFor("periodic upload", () -> server.log().stream().anyMatch(line -> line.contains("Stored earlier"))
                && stored(64).isEmpty(), 10_000);
        WorkManager.getInstance(Phone.app()).cancelAllWork(); // its next period must not reach a later test's server
    }

    @Test
    public void incomingSmsIsForwardedOnItsSimAndListedOnDashboard() throws Exception {
        GatewayServer server = Phone.server();
        phone(Phone.url(server), 63, false);
        Phone.grant(Manifest.permission.SEND_SMS);
        // Two forwarding recipients in one comma-and-space separated string.
        ForwardReceivedMessages.save(Phone.app(), true, "+420602222222, +420603333333");
        Phone.app().sendBroadcast(sms(System.currentTimeMillis(), "Voda ", "dnes neteče"));
        // The forwarded SMS must go out on the SmsManager for subscription 7, the SIM the message
        // arrived on.
        ShadowSmsManager sim = shadowOf(Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(7));
        // Waits until the last sent message is addressed to the second listed recipient.
        Phone.waitFor("forwarding", () -> sim.getLastSentTextMessageParams() != null
                && sim.getLastSentTextMessageParams().getDestinationAddress().equals("+420603333333"), 10_000);
        // The forwarded text names the sender and joins both parts.
        assertEquals("From +420601123456: Voda dnes neteče", sim.getLastSentTextMessageParams().getText());
        // Reports success only for the last forwarded SMS; the other one gets no result.
        sim.getLastSentTextMessageParams().getSentIntent().send(Phone.app(), Activity.RESULT_OK, null);
        Phone.idle();
        // Sync stayed off, so forwarding stores nothing.
        assertTrue(stored(63).isEmpty());
        MunicipalActivity dashboard = Robolectric.buildActivity(MunicipalActivity.class).setup().get();
        String rows = texts(dashboard.findViewById(R.id.dashboard_activity_rows));
        // Expects two forwarding rows, both on SIM 2 (slot index 1 counted from one). The row
        // whose sent intent fired reads Sent and comes first, and the other still reads Sending.
        // Each [^|]* skips whatever precedes ": SIM 2" in its row.
        assertTrue(rows, rows.matches("SMS forwarding\\|[^|]*: SIM 2\\|Sent\\|SMS forwarding\\|[^|]*: SIM 2\\|Sending\\|"));
    }

    /** A signed-in phone, online, with one SIM (subscription 7) in slot 2 (index 1). */
    private static void phone(String server, int user, boolean incoming) throws Exception {
        Phone.online();
        Phone.boot();
        Phone.grant(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE);
        // Subscription 7 in slot index 1 is what the intents from sms() name, so the receiver can
        // match them to this SIM.
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        Phone.app().getSharedPreferences("PREF_SETTINGS", 0).edit().putString("PREF_SERVER", server)
                .putInt("PREF_USER_ID", user).putBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", incoming).commit();
    }

    /**
     * All rows of the given user in the ReceivedMessage box.
     */
    private static List<ReceivedMessage> stored(int user) {
        return ReceivedMessage.getBox(Phone.app()).query().equal(ReceivedMessage_.userID, user).build().find();
    }

    /** Whether the one-shot upload work is in this state after this many runs. */
    private static boolean work(WorkInfo.State state, int runs) {
        try {
            // Before the work is first enqueued the list is empty and get(0) throws; the catch
            // turns that into false so waitFor keeps polling.
            WorkInfo last = WorkManager.getInstance(Phone.app()).getWorkInfosForUniqueWork("MUNICIPAL_SYNC_RECEIVED_WORK").get().get(0);
            return last.getState() == state && last.getRunAttemptCount() == runs;
        } catch (Exception notYet) {
            return false;
        }
    }

    /**
     * Flattens a view tree depth first into the text of each TextView, each followed by "|"; other
     * leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once and yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** SMS_RECEIVED as the platform sends it for subscription 7 in slot index 1: one SMS-DELIVER PDU a part. */
    private static Intent sms(long millis, String... parts) {
        // One PDU per part, each given the total count and its 1-based number, so two parts give
        // part 1 of 2 and part 2 of 2.
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = deliverPdu(millis, parts.length, i + 1, parts[i]);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp");
        // Adds the phone ID and subscription ID extras that tell the receiver which SIM the SMS
        // came on.
        SubscriptionManager.putPhoneIdAndSubIdExtra(intent, 1, 7);
        return intent;
    }

    /** A UCS-2 SMS-DELIVER part from +420601123456 with a concatenation header (3GPP TS 23.040). */
    private static byte[] deliverPdu(long millis, int parts, int part, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = "420601123456";
        pdu.write(0);    // no SMSC address
        pdu.write(0x44); // SMS-DELIVER with a user data header
        // The address length counts digits, 12 here, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two per byte with the second digit in the high nibble, so the pair 4,2
        // becomes 0x24; the loop needs an even number of digits.
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0);    // protocol id
        pdu.write(8);    // UCS-2
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
        // The timestamp is year, month, day, hour, minute and second in UTC, followed by a zero
        // time-zone byte.
        for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0}) {
            // Each value is swapped BCD like the address: 59 seconds gives 9<<4|5, 0x95.
            pdu.write(v % 10 << 4 | v / 10);
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user data length counts octets: six header bytes plus two per character,
        // so "Hello" gives 6+10=16.
        pdu.write(6 + body.length);
        // Header length 5, then element 0 with 3 bytes: a reference, the part count and this
        // part's number. Parts carrying the same reference are joined by the receiver.
        pdu.writeBytes(new byte[] {5, 0, 3, 42, (byte) parts, (byte) part});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
