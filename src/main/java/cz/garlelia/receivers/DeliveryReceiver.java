package cz.garlelia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.garlelia.services.SyncMessagesStatusService;

import java.util.Objects;

import java.util.Date;

/**
 * Handles "SMS_DELIVERED" broadcasts. The message id comes from EXTRA_MESSAGE_ID and is 0 when
 * absent.
 */
public class DeliveryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "SMS_DELIVERED")) {
            final long
                    id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);

            String
                    status;

            // RESULT_OK is delivered; every other result code is a failure.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    status = "Delivered";
                    break;
                default:
                    status = "Failed";
                    break;
            }

            Log.d("GarleLia", String.format("DeliveryReceiver: Message #%d %s with resultCode %d",
                    id,
                    status,
                    getResultCode()
            ));

            // The intent carries no error code, so -1 is passed. The time is when the broadcast
            // arrived, and the last flag is true here where MmsSentReceiver passes false.
            SyncMessagesStatusService.enqueueUpdateAndSync(context,
                    id,
                    status,
                    getResultCode(),
                    -1,
                    new Date().getTime(),
                    true
            );
        }
    }
}
