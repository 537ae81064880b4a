/*
 * Walks SmsForwardingActivity through adding, editing and removing forwarding numbers, checking
 * the number errors, sending a test SMS and saving. The enter helper types into whichever number
 * dialog is open and presses Save.
 */
package cz.garlelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import cz.garlelia.Phone;
import cz.garlelia.R;
import cz.garlelia.services.ForwardReceivedMessages;
import cz.garlelia.services.MunicipalSmsLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SmsForwardingActivityTest {

    @Test
    public void numbersAreEditedCheckedSavedAndTested() throws Exception {
        Phone.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        // One SIM with subscription id 5, which is where the test SMS is later looked for.
        shadowOf(Phone.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0).buildSubscriptionInfo());
        // Saved as disabled with one recipient, so the screen opens with a single row that serves
        // for the duplicate check.
        ForwardReceivedMessages.save(Phone.app(), false, "+420602222222");
        SmsForwardingActivity screen = Robolectric.buildActivity(SmsForwardingActivity.class).setup().get();
        LinearLayout rows = screen.findViewById(R.id.forward_number_rows);

        screen.findViewById(R.id.forward_add).performClick();
        // "12" is rejected as invalid. "602 222 222" is reported as already listed, matching the
        // saved +420602222222 despite the spaces and the missing country code.
        assertEquals("Enter one valid mobile number.", enter("12").getError().toString());
        assertEquals("This number is already in the list.", enter("602 222 222").getError().toString());
        enter("603 333 333");
        // Row 0 is the saved number, which this edit turns into 604 444 444. The new 603 number
        // follows it.
        rows.getChildAt(0).performClick();
        enter("+420 604 444 444");
        screen.findViewById(R.id.forward_add).performClick();
        enter("605555555");
        // Row 2 is the 605 number just added. The neutral button removes it, leaving the 604 and
        // 603 numbers that are saved below.
        rows.getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();

        // The test button asks for confirmation first, and the positive button sends the SMS over
        // subscription 5.
        screen.findViewById(R.id.forward_test).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        ShadowSmsManager sim = shadowOf(screen.getSystemService(SmsManager.class).createForSubscriptionId(5));
        assertEquals("+420603333333", sim.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("GarleLia test: SMS forwarding works.", sim.getLastSentTextMessageParams().getText());
        assertEquals(2, MunicipalSmsLog.latest(Phone.app(), 4).size());

        // Turns forwarding on, since it was saved as off.
        screen.findViewById(R.id.forward_enabled).performClick();
        screen.findViewById(R.id.forward_save).performClick();
        assertTrue(ForwardReceivedMessages.settings(Phone.app()).getBoolean("enabled", false));
        // Recipients are saved in row order, normalized to the +420 form and joined by ", ".
        assertEquals("+420604444444, +420603333333", ForwardReceivedMessages.settings(Phone.app()).getString("recipients", null));
        assertTrue(screen.isFinishing());
    }

    /** Types into the open number dialog and presses its Save button; returns the input. */
    private static EditText enter(String number) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's focused view is taken to be its number field.
        EditText input = (EditText) dialog.getCurrentFocus();
        input.setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return input;
    }
}
