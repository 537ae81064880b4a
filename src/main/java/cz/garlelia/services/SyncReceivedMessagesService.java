/*
 * Uploads received messages to a server from a foreground service. enqueue packs the server and
 * user ID into an intent and starts the service. onHandleIntent shows the syncing notification,
 * reads the extras and passes them to ReceivedMessage.send, which performs the upload.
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
import cz.garlelia.models.ReceivedMessage;
import cz.garlelia.ui.MainActivity;

public class SyncReceivedMessagesService extends MyIntentService
{
    /**
     * Package-private rather than private, so other classes in this package can refer to the
     * channel ID.
     */
    final static String CHANNEL_SYNC_RECEIVED = "CHANNEL_SYNC_RECEIVED";
    /**
     * Differs from SyncMessagesStatusService's ID, so both foreground notifications can be shown
     * at once without one replacing the other.
     */
    private final static int NOTIFICATION_ID = 52723;
    /**
     * Differs from SyncMessagesStatusService's request code. Both intents target the same
     * activity, so equal codes would let FLAG_CANCEL_CURRENT cancel the other service's
     * PendingIntent.
     */
    private final static int REQUEST_OPEN_MAIN_ACTIVITY = 734254;

    public SyncReceivedMessagesService()
    {
        super("SyncReceivedMessagesService");
    }

    /**
     * The intent gets no action, and onHandleIntent does not check for one.
     */
    public static void enqueue(Context context, String server, int userId)
    {
        Intent intent = new Intent(context, SyncReceivedMessagesService.class);
        intent.putExtra("EXTRA_SERVER", server);
        intent.putExtra("EXTRA_USER_ID", userId);

        // On O and later, startForegroundService obliges the service to call startForeground
        // shortly afterwards, which onHandleIntent does first.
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
        // Channels exist only from O. Recreating an existing channel ID only updates it, so this
        // runs safely on each intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_SYNC_RECEIVED
                    , getApplicationContext().getString(R.string.notification_text_syncing_received_messages)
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
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_SYNC_RECEIVED)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(getApplicationContext().getString(R.string.notification_title_syncing))
                        .setContentText(getApplicationContext().getString(R.string.notification_text_syncing_received_messages))
                        .setSilent(true)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setSmallIcon(R.drawable.ic_notification);

        return notificationBuilder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Log.d("GarleLia", "SyncReceivedMessagesService: onHandleIntent");
        // Runs before the null check, so the foreground obligation from startForegroundService is
        // met on every path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        }
        else
        {
            startForeground(NOTIFICATION_ID, createNotification());
        }

        if (intent == null)
        {
            return;
        }

        String server = intent.getStringExtra("EXTRA_SERVER");
        // A missing server extra arrives as null and a missing user ID as 0. No check is made
        // here, so ReceivedMessage.send gets them as they are, unlike
        // SyncMessagesStatusService.sync, which returns early on a null server.
        int userId = intent.getIntExtra("EXTRA_USER_ID", 0);

        ReceivedMessage.send(getApplicationContext(), server, userId);
    }
}
