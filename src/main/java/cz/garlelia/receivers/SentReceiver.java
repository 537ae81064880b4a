/*
 * Turns each SMS_SENT broadcast into a status update for the message id in its extras and hands it
 * to SyncMessagesStatusService.
 */
package cz.garlelia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.garlelia.services.SyncMessagesStatusService;

import java.util.Date;
import java.util.Objects;

/**
 * Reports "SMS_SENT" results, one broadcast per part. RESULT_OK becomes "Sent" and every other
 * code becomes "Failed", with the platform's error code.
 */
public class SentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (Objects.equals(intent.getAction(), "SMS_SENT")) {
            // A broadcast without the extra yields id 0.
            final long
                    id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);

            final String
                    status = getResultCode() == Activity.RESULT_OK ? "Sent" : "Failed";

            Log.d("GarleLia", String.format("SentReceiver: Message #%d %s with resultCode %d",
                    id,
                    status,
                    getResultCode()
            ));

            // The error code is -1 when the extra is absent, and the timestamp is this device's
            // clock when the broadcast arrives.
            SyncMessagesStatusService.enqueueUpdateAndSync(context,
                    id,
                    status,
                    getResultCode(),
                    intent.getIntExtra("errorCode", -1),
                    new Date().getTime(),
                    false
            );
        }
    }
}
