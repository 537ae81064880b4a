package cz.garlelia.models;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cz.garlelia.Phone;
import cz.garlelia.others.Common;
import cz.garlelia.stub.GatewayServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Campaign messages as the server sends them, handed to SmsManager and reported back. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private static final String LONG = "Water outage on Monday 8-14 h, keep some water in stock. ".repeat(3).trim();
    private int at;

    @Before
    public void setUp() {
        Phone.boot();
        Phone.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()));
    }

    @Test
    public void smsIsSentInPartsThenReportedSentThenDelivered() throws Exception {
        GatewayServer server = Phone.server("sms group=G1 user=7 id=101 number=+420601123456 text=" + LONG);
        assertTrue(fetch(server, "G1").send(Phone.app()));

        ShadowSmsManager.TextMultipartParams sms = shadowOf(smsManager()).getLastSentMultipartTextMessageParams();
        assertEquals("+420601123456", sms.getDestinationAddress());
        assertEquals(2, sms.getParts().size());
        assertEquals(LONG, String.join("", sms.getParts()));
        assertEquals(2, Message.getBox(Phone.app()).get(101).getTotalParts());

        fire(sms.getSentIntents(), Activity.RESULT_OK, null);
        String sent = "STATUS [{'ID':101,'deliveredDate':'DATE','status':'Sent','resultCode':-1,'errorCode':-1,'simSlot':0}]";
        assertEquals(sent, reports(server));
        fire(sms.getDeliveryIntents(), Activity.RESULT_OK, null);
        assertEquals(sent + "\n" + sent.replace("Sent", "Delivered"), reports(server));
    }

    @Test
    public void mmsIsDownloadedBuiltSentAndReported() throws Exception {
        GatewayServer server = Phone.server("mms group=G2 user=7 id=201 number=+420601123456 attachments=/files/pic.png text=Picture");
        assertTrue(fetch(server, "G2").send(Phone.app()));

        ShadowSmsManager.SendMultimediaMessageParams mms = shadowOf(smsManager()).getLastSentMultimediaMessageParams();
        // read as the platform does, through the app's provider (left open: closing a descriptor
        // under Robolectric needs java.io opened to it)
        InputStream in = Phone.app().getContentResolver().openInputStream(mms.getContentUri());
        String pdu = new String(in.readAllBytes(), ISO_8859_1);
        Map<Character, String> headers = new HashMap<>();
        char code;
        do headers.put(code = pdu.charAt(at++), value(pdu)); while (code != '\u0084');
        assertEquals("\u0080", headers.get('\u008c'));                      // m-send-req
        assertEquals("\u0092", headers.get('\u008d'));                      // MMS 1.2
        assertEquals("+420601123456/TYPE=PLMN\0", headers.get('\u0097'));   // To
        assertEquals("\u0081", headers.get('\u0089'));                      // From: insert-address-token
        assertEquals("\u00b3\u008a<smil>\0\u0089application/smil\0", headers.get('\u0084'));
        List<String> parts = new ArrayList<>();
        for (int n = uintvar(pdu); n > 0; n--) {
            int headerLength = uintvar(pdu), dataLength = uintvar(pdu);
            parts.add(pdu.substring(at, at += headerLength));
            parts.add(pdu.substring(at, at += dataLength));
        }
        assertEquals(6, parts.size());
        assertEquals("\u001bapplication/smil\0\u0085smil.xml\0\u00c0\"<smil>\0\u008esmil.xml\0", parts.get(0));
        assertTrue(parts.get(1), parts.get(1).matches("<smil .*<par><img src=\"file_\\d+\"/><text src=\"text\"/></par>.*"));
        assertTrue(parts.get(2).matches("\u0015\u00a0\u0085(file_\\d+)\0\u00c0\"<\\1>\0\u008e\\1\0"));
        assertEquals(Files.readString(Path.of("stubs/server/files/pic.png"), ISO_8859_1), parts.get(3));
        assertEquals("\u0009\u0083\u0085text\0\u0081\u00ea\u00c0\"<text>\0\u008etext\0", parts.get(4));
        assertEquals("Picture", parts.get(5));

        fire(List.of(mms.getSentIntent()), Activity.RESULT_OK, null);
        assertEquals("STATUS [{'ID':201,'deliveredDate':'DATE','status':'Sent','resultCode':-1,'errorCode':-1,'simSlot':0}]",
                reports(server));
    }

    @Test
    public void failedPartOrMissingPermissionReportsFailed() throws Exception {
        GatewayServer server = Phone.server("sms group=G3 user=7 id=102 number=+420601123456 text=" + LONG,
                "sms group=G4 user=7 id=103 number=+420601123457 text=Not sent yet",
                "sms group=G5 user=7 id=104 number=+420601123458 text=No permission");
        assertTrue(fetch(server, "G3").send(Phone.app()));
        List<PendingIntent> sent = shadowOf(smsManager()).getLastSentMultipartTextMessageParams().getSentIntents();
        assertTrue(fetch(server, "G4").send(Phone.app()));
        fire(sent.subList(0, 1), SmsManager.RESULT_ERROR_GENERIC_FAILURE, new Intent().putExtra("errorCode", 42));
        fire(sent.subList(1, 2), Activity.RESULT_OK, null);
        String failed = "STATUS [{'ID':102,'deliveredDate':'DATE','status':'Failed','resultCode':1,'errorCode':42,'simSlot':0}]";
        assertEquals(failed, reports(server));
        Message.getBox(Phone.app()).remove(103);

        shadowOf(Phone.app()).denyPermissions(Manifest.permission.SEND_SMS);
        assertFalse(fetch(server, "G5").send(Phone.app()));
        assertEquals(failed + "\nSTATUS [{'ID':104,'deliveredDate':'DATE','status':'Failed','resultCode':26012019,'simSlot':0}]",
                reports(server));
    }

    @Test
    public void refusedReportStaysPendingAndQueuesWorker() throws Exception {
        GatewayServer server = Phone.server("sms group=G6 user=7 id=105 number=+420601123456 text=Hello");
        assertTrue(fetch(server, "G6").send(Phone.app()));
        server.stop();
        fire(shadowOf(smsManager()).getLastSentMultipartTextMessageParams().getSentIntents(), Activity.RESULT_OK, null);

        Message message = Message.getBox(Phone.app()).get(105);
        assertEquals("Sent", message.getStatus());
        assertFalse(message.isStatusDelivered());
        List<WorkInfo> work = WorkManager.getInstance(Phone.app()).getWorkInfosForUniqueWork("SYNC_MESSAGES_STATUS_WORK").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        Message.getBox(Phone.app()).remove(105);
    }

    /** One header value at {@code at}: a short integer, a value-length and its bytes, or a text to its NUL. */
    private String value(String pdu) {
        int b = pdu.charAt(at), length;
        if (b >= 0x80) length = 1;
        else if (b < 31 && ++at > 0) length = b;
        else if (b == 31 && ++at > 0) length = uintvar(pdu);
        else length = pdu.indexOf('\0', at) + 1 - at;
        return pdu.substring(at, at += length);
    }

    private int uintvar(String pdu) {
        int value = 0;
        char c;
        do value = value << 7 | (c = pdu.charAt(at++)) & 0x7f; while (c >= 0x80);
        return value;
    }

    private static SmsManager smsManager() {
        return Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(1);
    }

    /** The first message of the group as the server sends it, set up as GetCampaignsService does. */
    private static Message fetch(GatewayServer server, String group) throws Exception {
        Message message = Common.getWebService(Phone.url(server)).getMessages(group, 10).execute()
                .body().getData().getMessages().get(0);
        message.setServer(Phone.url(server));
        message.setRequireDeliveryReport(true);
        return message;
    }

    /** The platform's results for the parts, then the services they start. */
    private static void fire(List<PendingIntent> results, int code, Intent extras) throws Exception {
        for (PendingIntent result : results) result.send(Phone.app(), code, extras);
        Phone.idle();
        Phone.runIntentServices();
    }

    private static String reports(GatewayServer server) {
        return String.join("\n", server.log()).replace('"', '\'').replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "DATE");
    }
}
