/*
 * Turns the MMS sent broadcast into a status update: RESULT_OK becomes Sent, any other result code
 * Failed, and the outcome is queued with SyncMessagesStatusService together with the raw result
 * code.
 */
package cz.garlelia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.garlelia.services.SyncMessagesStatusService;

import java.util.Objects;

import java.util.Date;

public class MmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "MMS_SENT")) {
            // A missing message id extra reads as 0.
            final long
                    id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);

            final String
                    status = getResultCode() == Activity.RESULT_OK ? "Sent" : "Failed" ;

            // The raw result code is logged next to the status so different failure codes can be
            // told apart.
            Log.d("GarleLia", String.format("SentReceiver: MMS Message #%d %s with resultCode %d",
                    id,
                    status,
                    getResultCode()
            ));

            // The intent carries no error code, so -1 is passed. The time is when the broadcast
            // arrived.
            SyncMessagesStatusService.enqueueUpdateAndSync(context,
                    id,
                    status,
                    getResultCode(),
                    -1,
                    new Date().getTime(),
                    false
            );
        }
    }
}
