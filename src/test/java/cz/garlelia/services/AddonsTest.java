/*
 * Tests three add-on features through their settings screens and their background checks. phone()
 * sets up subscription 5 in slot 0, maps the call-log phone account to it and registers
 * CallLogProvider under the call-log authority, so the app's call-log queries see only rows added
 * by missedCall(). Outgoing SMS come from the shadowed SmsManager for subscription 5. sent() reads
 * and clears it, so each assertion sees only what was sent since the previous one. Dialogs are
 * answered through click(), and battery levels are fed in as sticky broadcasts.
 */
package cz.garlelia.services;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.telephony.*;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import cz.garlelia.Phone;
import cz.garlelia.R;
import cz.garlelia.stub.GatewayServer;
import cz.garlelia.ui.CallFollowupSendActivity;
import cz.garlelia.ui.CallFollowupSettingsActivity;
import cz.garlelia.ui.GatewayHealthAlertsActivity;
import cz.garlelia.ui.MissedCallRepliesActivity;

import java.time.LocalTime;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AddonsTest {
    /**
     * Flattened component name that every row from missedCall() carries; phone() maps it, with
     * account ID sim5, to subscription 5.
     */
    private static final String ACCOUNT = "com.android.phone/.TelephonyConnectionService";
    /**
     * Set by phone() for each test and read by sent().
     */
    private static ShadowSmsManager sms;

    /** The call log: missed calls rung on SIM 5's phone account, filtered by the app's "column op ?" terms. */
    public static final class CallLogProvider extends ContentProvider {
        /**
         * Column order of each row in rows; query() finds values by a column's index here, so a
         * projection or selection may name only these columns.
         */
        static final List<String> COLUMNS = List.of(Calls._ID, Calls.NUMBER, Calls.DATE, Calls.TYPE,
                Calls.NUMBER_PRESENTATION, Calls.PHONE_ACCOUNT_COMPONENT_NAME, Calls.PHONE_ACCOUNT_ID);
        /**
         * Static and shared across tests, so phone() clears it before each test.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The selection must be terms of the form "column op ?" joined by " AND ", with args
            // in the same order as the terms.
            String[] terms = selection.split(" AND ");
            next:
            for (Object[] row : rows) {
                for (int i = 0; i < terms.length; i++) {
                    String[] term = terms[i].split(" ");
                    // Each compared column must hold a Number; both sides are compared as longs.
                    long have = ((Number) row[COLUMNS.indexOf(term[0])]).longValue(), want = Long.parseLong(args[i]);
                    // "=" keeps equal values, ">" keeps larger ones, and any other operator acts
                    // as ">=". For "type = ? AND date > ?" with args 3 and 1000, a row of type 3
                    // dated 1500 stays, and one dated 1000 is skipped.
                    if (term[1].equals("=") ? have != want : term[1].equals(">") ? have <= want : have < want) continue next;
                }
                // Only rows passing every term are added, with values in the projection's column
                // order.
                cursor.addRow(Arrays.stream(projection).map(column -> row[COLUMNS.indexOf(column)]).toArray());
            }
            return cursor;
        }

        /**
         * Only query() answers; the other operations return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void missedCall(long id, String number) {
        // Each missed call is timestamped now, has its number shown and rings on the sim5 account,
        // which maps to subscription 5.
        CallLogProvider.rows.add(new Object[]{id, number, System.currentTimeMillis(), Calls.MISSED_TYPE,
                Calls.PRESENTATION_ALLOWED, ACCOUNT, "sim5"});
    }

    /** SIM 5 in slot 0 with its phone account, the permissions and an empty call log. */
    private static void phone(String... permissions) {
        Phone.grant(permissions);
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo()));
        CallLogProvider.rows.clear();
        // Registering under CallLog.AUTHORITY routes the app's CallLog.Calls queries to
        // CallLogProvider.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // This mapping ties the account named in each call-log row to subscription 5.
        shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(
                new PhoneAccountHandle(ComponentName.unflattenFromString(ACCOUNT), "sim5"), 5);
        sms = shadowOf(Phone.app().getSystemService(SmsManager.class).createForSubscriptionId(5));
    }

    /** The last SMS sent on SIM 5 since the previous call, as "number: text", or null. */
    private static String sent() {
        ShadowSmsManager.TextSmsParams last = sms.getLastSentTextMessageParams();
        // Clearing makes a later call return null unless a new SMS went out.
        sms.clearLastSentTextMessageParams();
        return last == null ? null : last.getDestinationAddress() + ": " + last.getText();
    }

    private static void click(View view, int button) {
        // A null view means the dialog is already on screen and only its button is pressed.
        if (view != null) view.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main looper so work posted by the button finishes before the caller asserts.
        Phone.idle();
    }

    private static void battery(int percent) {
        // Sticky, so any later registration for ACTION_BATTERY_CHANGED receives it. With scale 100
        // the level is the percentage, and the status reads discharging.
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, percent)
                .putExtra(EXTRA_SCALE, 100).putExtra(EXTRA_STATUS, BATTERY_STATUS_DISCHARGING));
    }

    @Test
    public void healthScreenThenLowBatteryAlertsOnceUntilRecovered() throws Exception {
        phone(SEND_SMS, READ_PHONE_STATE);
        Activity screen = Robolectric.buildActivity(GatewayHealthAlertsActivity.class).setup().get();
        EditText recipient = screen.findViewById(R.id.health_alerts_recipient);
        ((CompoundButton) screen.findViewById(R.id.health_alerts_enabled)).setChecked(true);
        // Five digits are rejected: the field gets an error and the screen stays open.
        recipient.setText("12345");
        screen.findViewById(R.id.health_alerts_save).performClick();
        assertNotNull(recipient.getError());
        assertFalse(screen.isFinishing());
        // A spaced national number; the test SMS shows it sent in +420 form.
        recipient.setText("601 123 456");
        // The test button asks for confirmation first; the positive answer sends the test SMS.
        click(screen.findViewById(R.id.health_alerts_test), BUTTON_POSITIVE);
        assertEquals("+420601123456: GarleLia test: health alerts work.", sent());
        ((CheckBox) screen.findViewById(R.id.health_alerts_internet)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.health_alerts_sim)).setChecked(false);
        // With the internet and SIM checks off, the save is accepted and the screen closes.
        screen.findViewById(R.id.health_alerts_save).performClick();
        assertTrue(screen.isFinishing());

        // The server holds an account line for user 1201, the user written just below.
        GatewayServer server = Phone.server("account key=K12 user=1201 number=CZ-12 valid=2027-12-31");
        Phone.app().getSharedPreferences("PREF_SETTINGS", 0).edit()
                .putString("PREF_SERVER", Phone.url(server)).putInt("PREF_USER_ID", 1201).commit();
        // 15% is expected to raise a low-battery alert when the service runs its checks.
        battery(15);
        var service = Robolectric.buildService(GetCampaignsService.class).create().startCommand(0, 1);
        try {
            // Allows up to 30 seconds for the alert; the finally block stops the service and
            // server even on timeout.
            Phone.waitFor("alert SMS", () -> sms.getLastSentTextMessageParams() != null, 30000);
        } finally {
            service.destroy();
            server.stop();
        }
        // Reports the alert as sent, which the log entry below is expected to reflect.
        sms.getLastSentTextMessageParams().getSentIntent().send(Phone.app(), Activity.RESULT_OK, null);
        assertEquals("+420601123456: GarleLia: Battery low (15%). Please check the gateway phone.", sent());
        Phone.idle();
        // The newest entry of the municipal SMS log is the alert, recorded with the sent result.
        MunicipalSmsLog.Entry entry = MunicipalSmsLog.latest(Phone.app(), 4).get(0);
        assertEquals(MunicipalSmsLog.Kind.ALERT, entry.kind);
        assertEquals(R.string.activity_sent, entry.result);
        // A fresh GatewayHealthAlerts checking at the same 15% is expected to send nothing more.
        GatewayHealthAlerts alerts = new GatewayHealthAlerts(Phone.app());
        alerts.check();
        assertNull(sent());
        // Rising to 30% and then dropping to 12% is expected to alert again.
        battery(30);
        alerts.check();
        battery(12);
        alerts.check();
        assertEquals("+420601123456: GarleLia: Battery low (12%). Please check the gateway phone.", sent());
    }

    @Test
    public void missedCallScreenThenOneReplyPerCzechMobileInSchedule() {
        phone(SEND_SMS, READ_PHONE_STATE);
        Activity screen = Robolectric.buildActivity(MissedCallRepliesActivity.class).setup().get();
        // Minutes since midnight now, e.g. 600 at 10:00.
        int minute = LocalTime.now().toSecondOfDay() / 60;
        ((CompoundButton) screen.findViewById(R.id.missed_call_enabled)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.missed_call_sim)).setSelection(1);
        ((EditText) screen.findViewById(R.id.missed_call_message)).setText("Call back later");
        ((CompoundButton) screen.findViewById(R.id.missed_call_all_day)).setChecked(false);
        // The start is set 30 minutes before now (minute + 1410 mod 1440) and the end 30 minutes
        // after, so now lies inside the window. At minute 600 this is 570 to 630; at minute 10 it
        // wraps to 1420 to 40.
        for (int id : new int[]{R.id.missed_call_start, R.id.missed_call_end}) {
            screen.findViewById(id).performClick();
            int at = (minute + (id == R.id.missed_call_start ? 1410 : 30)) % 1440;
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(at / 60, at % 60);
            picker.getButton(BUTTON_POSITIVE).performClick();
        }
        // After this click the saved rule is expected to have CZ_ONLY false, as asserted below.
        screen.findViewById(R.id.missed_call_all_mobiles).performClick();
        // Saving asks for confirmation, then requests READ_CALL_LOG. The permission is granted by
        // hand before the result callback is called.
        click(screen.findViewById(R.id.missed_call_save), BUTTON_POSITIVE);
        var request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CALL_LOG}, request.requestedPermissions);
        Phone.grant(READ_CALL_LOG);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        SharedPreferences rule = MissedCallReplies.settings(screen);
        // Spinner position 1 stands for subscription 5.
        assertEquals(5, rule.getInt(MissedCallReplies.SUBSCRIPTION, -1));
        assertFalse(rule.getBoolean(MissedCallReplies.ALL_DAY, true) || rule.getBoolean(MissedCallReplies.CZ_ONLY, true));

        // A mobile number written with spaces gets the reply.
        missedCall(1, "+420 601 111 111");
        MissedCallReplies.check(Phone.app());
        assertEquals("+420601111111: Call back later", sent());
        // The same number in national form and a 222 number both get no reply.
        missedCall(2, "601111111");
        missedCall(3, "+420 222 111 111");
        MissedCallReplies.check(Phone.app());
        assertNull(sent());
        // Moves the window to one to two hours ahead, so a new missed call now falls outside it
        // and is not answered.
        MissedCallReplies.save(Phone.app(), true, 5, "Call back later", false,
                (minute + 60) % 1440, (minute + 120) % 1440, true, true);
        missedCall(4, "+420 602 222 222");
        MissedCallReplies.check(Phone.app());
        assertNull(sent());
    }

    /**
     * Opens the template editor from the given view, fills in title and message, and confirms.
     */
    private static void template(View opener, String title, String message) {
        opener.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.followup_template_title)).setText(title);
        ((EditText) dialog.findViewById(R.id.followup_template_message)).setText(message);
        click(null, BUTTON_POSITIVE);
    }

    /**
     * Builds the send activity from the notification's content intent, as a tap on the
     * notification would start it.
     */
    private static Activity open(Notification notification) {
        return Robolectric.buildActivity(CallFollowupSendActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
    }

    @Test
    public void followupSettingsThenCallNotificationOpensSendOrSkip() {
        phone(SEND_SMS, READ_PHONE_STATE, READ_CALL_LOG, POST_NOTIFICATIONS);
        Activity settings = Robolectric.buildActivity(CallFollowupSettingsActivity.class).setup().get();
        View add = settings.findViewById(R.id.followup_add_template);
        LinearLayout rows = settings.findViewById(R.id.followup_template_rows);
        // Two templates are added; the first is then edited in place and the second deleted,
        // leaving one.
        template(add, "Later", "I will call back");
        template(add, "Busy", "In a meeting");
        // Clicking an existing row opens the same editor for that template.
        template(rows.getChildAt(0), "Later", "Call back at five");
        // The neutral button in row 1's dialog removes that template.
        click(rows.getChildAt(1), BUTTON_NEUTRAL);
        assertEquals(1, rows.getChildCount());
        ((CompoundButton) settings.findViewById(R.id.followup_enabled)).setChecked(true);
        settings.findViewById(R.id.followup_save).performClick();
        assertTrue(settings.isFinishing());

        missedCall(11, "+420 601 111 111");
        missedCall(12, "+420 602 222 222");
        // One notification per missed call, each looked up by the call's log ID, 11 and 12.
        CallFollowupSms.check(Phone.app());
        ShadowNotificationManager notifications = shadowOf(Phone.app().getSystemService(NotificationManager.class));
        assertEquals(2, notifications.size());
        Activity send = open(notifications.getNotification(11));
        ((Spinner) send.findViewById(R.id.followup_select_template)).setSelection(1);
        // Position 1 is the remaining template; the send button is checked only after the looper
        // has run.
        Phone.idle();
        assertTrue(send.findViewById(R.id.followup_send).isEnabled());
        send.findViewById(R.id.followup_send).performClick();
        // Sent to the caller in +420 form with the edited template text.
        assertEquals("+420601111111: Call back at five", sent());
        // Sending cancels that call's notification.
        assertNull(notifications.getNotification(11));
        Activity skip = open(notifications.getNotification(12));
        // Skipping cancels the notification without sending anything.
        skip.findViewById(R.id.followup_skip).performClick();
        assertNull(notifications.getNotification(12));
        assertNull(sent());
    }
}
