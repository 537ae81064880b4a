/*
 * Records per-part send and delivery results for outgoing messages in the ObjectBox store and
 * pushes pending status changes to a server. Callers go through enqueueSync or
 * enqueueUpdateAndSync, which start the service with an action and extras. onHandleIntent first
 * puts the service in the foreground, then routes ACTION_UPDATE_AND_SYNC to update and any other
 * action to sync. update counts the reported part, and once a final status is reached it marks the
 * message as unreported and calls sync. sync uploads unreported messages in batches of ten and
 * hands the rest to SyncMessagesStatusWorker when an upload fails.
 */
package cz.garlelia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cz.garlelia.R;
import cz.garlelia.models.Message;
import cz.garlelia.models.Message_;
import cz.garlelia.ui.MainActivity;
import cz.garlelia.workers.SyncMessagesStatusWorker;

import io.objectbox.Box;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.util.Objects;

import java.util.Date;
import java.util.List;

public class SyncMessagesStatusService extends MyIntentService
{
    private final static String CHANNEL_SYNC_MESSAGE_STATUS = "CHANNEL_SYNC_MESSAGE_STATUS";
    private final static String ACTION_UPDATE_AND_SYNC = "ACTION_UPDATE_AND_SYNC";
    private final static String ACTION_SYNC = "ACTION_SYNC";
    /**
     * With FLAG_CANCEL_CURRENT, each notification built here cancels the previous PendingIntent
     * that has this request code and the same intent.
     */
    private final static int REQUEST_OPEN_MAIN_ACTIVITY = 156465;
    /**
     * Kept distinct from SyncReceivedMessagesService's ID, so the two foreground notifications do
     * not replace each other.
     */
    private final static int NOTIFICATION_ID = 1521;

    public SyncMessagesStatusService()
    {
        super("SyncMessagesStatusService");
        setIntentRedelivery(true);
    }

    public static void enqueueSync(Context context, String server)
    {
        Intent intent = new Intent(context, SyncMessagesStatusService.class);
        intent.putExtra("EXTRA_SERVER", server);
        intent.setAction(ACTION_SYNC);

        // From Android O, starting with startForegroundService obliges the service to call
        // startForeground soon afterwards, and onHandleIntent does that before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }

    /**
     * Each call carries the report for one message part. receivedAt is later passed to new Date,
     * so it is epoch milliseconds.
     */
    public static void enqueueUpdateAndSync(Context context,
                                            long id,
                                            String status,
                                            int resultCode,
                                            int errorCode,
                                            long receivedAt,
                                            boolean isDeliveryReport)
    {
        Intent intent = new Intent(context, SyncMessagesStatusService.class);
        intent.putExtra("EXTRA_MESSAGE_ID", id);
        intent.putExtra("EXTRA_STATUS", status);
        intent.putExtra("EXTRA_RESULT_CODE", resultCode);
        intent.putExtra("EXTRA_ERROR_CODE", errorCode);
        intent.putExtra("EXTRA_RECEIVED_AT", receivedAt);
        intent.putExtra("EXTRA_IS_DELIVERY_REPORT", isDeliveryReport);
        intent.setAction(ACTION_UPDATE_AND_SYNC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }

    private Notification createNotification()
    {
        // Notification channels exist only from O. Creating a channel whose ID already exists only
        // updates it, so repeating this for every intent is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_SYNC_MESSAGE_STATUS
                    , getApplicationContext().getString(R.string.notification_text_syncing_message_status)
                    , NotificationManager.IMPORTANCE_HIGH);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat
                    .from(getApplicationContext());

            notificationManagerCompat.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.entryActivity());

        PendingIntent pendingIntent = PendingIntent
                .getActivity(getApplicationContext()
                        , REQUEST_OPEN_MAIN_ACTIVITY
                        , notificationIntent
                        , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_SYNC_MESSAGE_STATUS)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(getApplicationContext().getString(R.string.notification_title_syncing))
                        .setContentText(getApplicationContext().getString(R.string.notification_text_syncing_message_status))
                        .setSilent(true)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setSmallIcon(R.drawable.ic_notification);

        return notificationBuilder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // On Q and later the types declared in the manifest are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        }
        else
        {
            startForeground(NOTIFICATION_ID, createNotification());
        }

        // A null intent returns here, but startForeground has already run, so the foreground
        // obligation is still met on this path.
        if (intent == null)
        {
            return;
        }

        if (Objects.equals(intent.getAction(), ACTION_UPDATE_AND_SYNC))
        {
            String status = intent.getStringExtra("EXTRA_STATUS");
            // Missing extras fall back to 0 or -1. update then rejects the report if id or
            // receivedAt is 0 or status is null.
            long id = intent.getLongExtra("EXTRA_MESSAGE_ID", 0);
            int resultCode = intent.getIntExtra("EXTRA_RESULT_CODE", -1);
            int errorCode = intent.getIntExtra("EXTRA_ERROR_CODE", -1);
            long receivedAt = intent.getLongExtra("EXTRA_RECEIVED_AT", 0);
            boolean isDeliveryReport = intent.getBooleanExtra("EXTRA_IS_DELIVERY_REPORT", false);
            update(id, status, resultCode, errorCode, receivedAt, isDeliveryReport);
        }
        else
        {
            // Every action other than ACTION_UPDATE_AND_SYNC, including ACTION_SYNC and none at
            // all, reaches sync with whatever server extra was sent.
            String server = intent.getStringExtra("EXTRA_SERVER");
            sync(server);
        }
    }

    private void update(long id,
                        String status,
                        int resultCode,
                        int errorCode,
                        long receivedAt,
                        boolean isDeliveryReport)
    {
        Log.d("GarleLia", "SyncMessagesStatusService: update");

        if (id == 0 || status == null || receivedAt == 0)
        {
            return;
        }

        Box<Message> messageBox = Message.getBox(this);
        Message message = messageBox.get(id);

        if (message == null)
        {
            return;
        }

        // Each call adds exactly one part, so a repeated report for the same part adds to the
        // count again.
        if (isDeliveryReport)
        {
            message.setDeliveredParts(message.getDeliveredParts() + 1);
        }
        else
        {
            message.setSentParts(message.getSentParts() + 1);

            // The equality test means processed runs only on the sent report that brings the count
            // exactly to totalParts, such as the third report of a 3-part message.
            if (message.getSentParts() == message.getTotalParts())
            {
                message.processed(getApplicationContext());
            }
        }

        messageBox.put(message);

        // Once a message is Failed or Delivered, later reports still change the counters saved
        // above but no longer touch its status or trigger a sync.
        if (Objects.equals(message.getStatus(), "Failed")
                || Objects.equals(message.getStatus(), "Delivered"))
        {
            return;
        }

        // Update only on failure or once all parts have been sent/delivered
        boolean updateMessage = status.equals("Failed")
                || (isDeliveryReport
                ? (message.getDeliveredParts() == message.getTotalParts())
                : (message.getSentParts() == message.getTotalParts()));

        // For example, on a 3-part message a delivery report that brings deliveredParts to 2
        // changes nothing. The next one (3 == 3) applies the status, while a "Failed" status for
        // any part applies at once.
        if (updateMessage)
        {
            message.setStatus(status);
            message.setResultCode(resultCode);
            message.setErrorCode(errorCode);
            message.setDeliveredDate(new Date(receivedAt));
            // Clearing statusDelivered puts the message back into the set that sync queries, so
            // the new status gets reported.
            message.setStatusDelivered(false);
            messageBox.put(message);
            // Uses the server stored on the message, not one taken from the intent.
            sync(message.getServer());
        }
    }

    private void sync(String server)
    {
        Log.d("GarleLia", "SyncMessagesStatusService: sync");
        if (server == null)
        {
            return;
        }

        // The loop ends only when the query finds nothing or a report fails. A successful report
        // must therefore drop those messages out of the next query, or the same batch would be
        // fetched again.
        while (true)
        {
            // The query is rebuilt on each pass and closed by try-with-resources, so every batch
            // reflects the store's current state.
            try (Query<Message> query = Message.getBox(getApplicationContext())
                    .query()
                    .notEqual(Message_.status, "Queued", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .equal(Message_.statusDelivered, false)
                    .build())
            {
                // Offset 0 with limit 10 always takes the first ten matches. The loop relies on
                // reported messages dropping out of the query rather than on paging.
                List<Message> messages = query.find(0, 10);
                if (messages.isEmpty())
                {
                    break;
                }

                boolean success = Message.sendStatusReport(getApplicationContext(), server, messages, true);
                if (success)
                {
                    Log.d("GarleLia", String.format("Status report sent successfully for %d messages.", messages.size()));
                }
                else
                {
                    Log.d("GarleLia", String.format("Unable to send status report of %d messages.", messages.size()));
                    // On failure, the remaining work is handed to a background worker for the same
                    // server and this loop stops instead of retrying.
                    SyncMessagesStatusWorker.enqueueWork(getApplicationContext(), server);
                    break;
                }
            }
        }
    }
}
