/*
 * Runs one worker thread that, while a server and user are saved and the activation run is
 * current, repeats a round every 20 s or sooner on request: fetch campaigns, update the account,
 * start USSD requests, send each campaign's messages one at a time, then run the health,
 * missed-call and follow-up checks. Static state under lock links the worker to outside calls:
 * processed releases the wait on the message just sent, cancel stops a campaign, and enqueue with
 * fetchNow cuts the pause short. The foreground notification names the campaign being sent and
 * offers its cancel action, and the service stops itself when the loop ends.
 */
package cz.garlelia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.garlelia.R;
import cz.garlelia.models.Data;
import cz.garlelia.models.JsonResponse;
import cz.garlelia.models.Message;
import cz.garlelia.models.Ussd;
import cz.garlelia.models.UssdRequest;
import cz.garlelia.others.Common;
import cz.garlelia.ui.MainActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Foreground service that keeps in contact with the server while activation is on and a user is
 * signed in: each round fetches the campaigns, sends their messages one at a time, answers USSD
 * requests and runs the add-on checks.
 */
public class GetCampaignsService extends Service {
    /**
     * municipalAlertsAllowed and municipalStatusSettings use it too, so the check and the settings
     * screen name the same channel.
     */
    static final String CHANNEL_STATUS = "CHANNEL_MUNICIPAL_STATUS";
    private static final String EXTRA_FETCH_NOW = "EXTRA_FETCH_NOW";
    private static final int NOTIFICATION_ID = 4011;
    private static final int REQUEST_OPEN = 4012;
    private static final int REQUEST_CANCEL = 4013;
    /**
     * Passed to getMessages, so at most 10 messages of a campaign are sent in one round.
     */
    private static final int MESSAGE_LIMIT = 10;
    /** Well inside the dashboard's 60 s contact window. */
    private static final long POLL_MILLIS = 20000;
    /**
     * Longest wait for processed after a message is handed on; after it the next message goes
     * anyway.
     */
    private static final long SENT_TIMEOUT_MILLIS = 60000;

    /**
     * Posted from the worker with postValue; it holds no value until the first fetch ends.
     */
    private static final MutableLiveData<Boolean> reachable = new MutableLiveData<>();
    /**
     * Guards awaited, fetchNow and cancelled, and is the monitor the worker waits on, both for the
     * poll pause and for each message.
     */
    private static final Object lock = new Object();
    /**
     * Only ever added to, so a cancelled group id stays skipped for the rest of the process.
     */
    private static final Set<String> cancelled = new HashSet<>();
    /**
     * Wall-clock millis of the last successful fetch; 0 until one succeeds.
     */
    private static volatile long lastContact;
    private static volatile boolean monitoring;
    /**
     * Id of the message whose processed call the worker waits for; null when it is not waiting.
     */
    private static Long awaited;
    private static boolean fetchNow;

    private Thread worker;
    private GatewayHealthAlerts healthAlerts;
    /** The campaign being sent, so a new start keeps its cancel action in the notification. */
    private volatile String sending;

    /**
     * From API 26 a background start must go through startForegroundService, which onStartCommand
     * answers by calling startForeground at once.
     */
    public static void enqueue(Context context, boolean fetchNow) {
        Intent intent = new Intent(context, GetCampaignsService.class)
                .putExtra(EXTRA_FETCH_NOW, fetchNow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static LiveData<Boolean> serverReachable() {
        return reachable;
    }

    public static long lastContactMillis() {
        return lastContact;
    }

    public static boolean isContactRecent(long millis) {
        // 0 means never contacted; with contact at 100000 and now 150000, a window of 60000 counts
        // as recent.
        return lastContact != 0 && System.currentTimeMillis() - lastContact <= millis;
    }

    public static boolean isMonitoring() {
        return monitoring;
    }

    /** Called by Message once all its parts are sent, so the next message may go. */
    public static void processed(Long messageId) {
        synchronized (lock) {
            // Only the awaited id releases the wait; a late processed for an earlier message is
            // ignored.
            if (awaited != null && awaited.equals(messageId)) {
                awaited = null;
                lock.notifyAll();
            }
        }
    }

    /** Stops sending the campaign; messages already handed to the platform stay sent. */
    public static void cancel(String groupId) {
        synchronized (lock) {
            cancelled.add(groupId);
            lock.notifyAll();
        }
    }

    private static boolean isCancelled(String groupId) {
        synchronized (lock) {
            return cancelled.contains(groupId);
        }
    }

    public static boolean municipalAlertsAllowed(Context context) {
        return notificationsAllowed(context, CHANNEL_STATUS);
    }

    /** The app may post notifications and the channel (when it exists) is not blocked. */
    static boolean notificationsAllowed(Context context, String channelId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channelId);
        // A channel not yet created counts as allowed; only IMPORTANCE_NONE, the level of a
        // blocked channel, counts as blocked.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static Intent municipalStatusSettings(Context context) {
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_STATUS);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        healthAlerts = new GatewayHealthAlerts(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs first on every start, so startForeground is called in time and the current
        // campaign's cancel action is kept.
        showNotification(sending);
        synchronized (lock) {
            // Setting the flag under lock and notifying wakes a worker in its poll pause; if the
            // worker is busy, the flag skips its next pause.
            if (intent != null && intent.getBooleanExtra(EXTRA_FETCH_NOW, false)) {
                fetchNow = true;
                lock.notifyAll();
            }
        }
        // Only one worker runs; a repeat start while it is alive only refreshes the notification
        // and the flag.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::poll, "GetCampaignsService");
            worker.start();
        }
        // START_STICKY has the system recreate the service after it is killed, then with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The interrupt ends poll at its next wait or loop check.
        if (worker != null) worker.interrupt();
        monitoring = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotification(String sendingGroupId) {
        sending = sendingGroupId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again keeps the user's importance setting.
            NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannel(
                    CHANNEL_STATUS, getString(R.string.notification_channel_status),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.entryActivity());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_STATUS)
                .setContentTitle(getString(R.string.notification_title_gateway))
                .setContentText(sendingGroupId == null
                        ? getString(R.string.notification_text_gateway)
                        : getString(R.string.notification_text_sending, sendingGroupId))
                .setContentIntent(PendingIntent.getActivity(this, REQUEST_OPEN, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setSilent(true)
                .setSmallIcon(R.drawable.ic_notification);
        if (sendingGroupId != null) {
            // The dashboard receives the campaign and hands it to MainActivity.cancelSendingMessages.
            Intent cancel = new Intent(this, MainActivity.entryActivity())
                    .putExtra(MainActivity.EXTRA_CANCEL_CAMPAIGN, sendingGroupId)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // REQUEST_CANCEL differs from REQUEST_OPEN, so FLAG_UPDATE_CURRENT replaces only the
            // cancel intent's extra, not the open intent.
            builder.addAction(0, getString(R.string.notification_action_cancel),
                    PendingIntent.getActivity(this, REQUEST_CANCEL, cancel,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // FOREGROUND_SERVICE_TYPE_MANIFEST takes the types declared for this service in the
            // manifest.
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void poll() {
        monitoring = true;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Settings are read again each round, so signing out or changing the server takes
                // effect on the next loop.
                SharedPreferences settings = getSharedPreferences("PREF_SETTINGS", MODE_PRIVATE);
                String server = settings.getString("PREF_SERVER", "");
                int userId = settings.getInt("PREF_USER_ID", 0);
                long run = MunicipalActivation.currentRun(this);
                // An empty server, user id 0 or an inactive run ends the loop, and finally stops
                // the service.
                if (server.isEmpty() || userId == 0 || run == MunicipalActivation.INACTIVE) break;
                fetchCampaigns(server, userId, run);
                healthAlerts.check();
                MissedCallReplies.check(this);
                CallFollowupSms.check(this);
                synchronized (lock) {
                    // Skips the pause when a fetch was requested during the round; the flag is
                    // cleared either way.
                    if (!fetchNow) lock.wait(POLL_MILLIS);
                    fetchNow = false;
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            monitoring = false;
            // stopSelf runs however the loop ends, including by interruption or a thrown
            // exception.
            stopSelf();
        }
    }

    private void fetchCampaigns(String server, int userId, long run) throws InterruptedException {
        MyWebService webService = Common.getWebService(server);
        String androidId = Common.getAndroidId(this);
        Data data;
        try {
            Response<JsonResponse> response = webService.getCampaigns(androidId, userId, versionCode()).execute();
            JsonResponse body = response.body();
            // A 2xx reply with an empty body or a success other than TRUE counts as unreachable.
            boolean success = response.isSuccessful() && body != null && Boolean.TRUE.equals(body.getSuccess());
            reachable.postValue(success);
            if (!success) return;
            // Only a successful reply refreshes lastContact.
            lastContact = System.currentTimeMillis();
            data = body.getData();
        } catch (Exception e) {
            Log.d("GarleLia", "GetCampaignsService: server unreachable", e);
            reachable.postValue(false);
            return;
        }
        // A successful reply without data skips the account update, the USSD requests and the
        // campaigns.
        if (data == null) return;
        List<Data> campaigns = data.getCampaigns() == null ? Collections.emptyList() : data.getCampaigns();
        MunicipalAccount.updateFromCampaigns(this, server, userId, data, campaigns);
        if (data.getUssdRequests() != null) {
            // USSD requests are only started here; their answers reach the server later, from the
            // callback.
            for (UssdRequest request : data.getUssdRequests()) sendUssd(webService, androidId, userId, request);
        }
        for (Data campaign : campaigns) {
            // When beginCampaign returns false the whole round ends, leaving the remaining
            // campaigns unsent.
            if (!MunicipalActivation.beginCampaign(this, run)) return;
            try {
                showNotification(campaign.getGroupID());
                sendCampaign(webService, server, run, campaign.getGroupID());
            } finally {
                MunicipalActivation.endCampaign();
                Message.clearMmsCache();
                showNotification(null);
            }
        }
    }

    private void sendCampaign(MyWebService webService, String server, long run, String groupId)
            throws InterruptedException {
        List<Message> messages;
        try {
            Response<JsonResponse> response = webService.getMessages(groupId, MESSAGE_LIMIT).execute();
            JsonResponse body = response.body();
            if (!response.isSuccessful() || body == null || !Boolean.TRUE.equals(body.getSuccess())
                    || body.getData() == null || body.getData().getMessages() == null) return;
            messages = body.getData().getMessages();
        } catch (Exception e) {
            Log.d("GarleLia", "GetCampaignsService: unable to get messages", e);
            return;
        }
        for (Message message : messages) {
            // Checked before each message, so a cancel or a new run stops the campaign between
            // messages, never during one.
            if (isCancelled(groupId) || !MunicipalActivation.isCurrent(this, run)) return;
            message.setServer(server);
            message.setRequireDeliveryReport(true);
            synchronized (lock) {
                // awaited is set before send, so a processed call that comes back quickly is not
                // missed.
                awaited = message.iD;
            }
            boolean handedOn = message.send(this);
            synchronized (lock) {
                long deadline = System.currentTimeMillis() + SENT_TIMEOUT_MILLIS;
                // Waits until processed clears awaited, the campaign is cancelled or 60 s pass; a
                // message that was not handed on is not waited for. Math.max keeps the wait above
                // 0, since wait(0) would block until notified.
                while (handedOn && awaited != null && !cancelled.contains(groupId)
                        && System.currentTimeMillis() < deadline) {
                    lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                // Cleared so that a timed-out message's late processed call does nothing.
                awaited = null;
            }
        }
    }

    private void sendUssd(MyWebService webService, String androidId, int userId, UssdRequest request) {
        TelephonyManager.UssdResponseCallback callback = new TelephonyManager.UssdResponseCallback() {
            @Override
            public void onReceiveUssdResponse(TelephonyManager telephonyManager, String ussdRequest,
                                              CharSequence response) {
                // A null response is sent as the string null.
                answer(String.valueOf(response));
            }

            @Override
            public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String ussdRequest,
                                                    int failureCode) {
                answer("USSD failed: " + failureCode);
            }

            private void answer(String response) {
                // Both outcomes of the upload are ignored, and it is not retried.
                webService.sendUssdResponse(androidId, userId, request.getID(), response)
                        .enqueue(new Callback<>() {
                            @Override
                            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> result) { }

                            @Override
                            public void onFailure(Call<JsonResponse> call, Throwable throwable) { }
                        });
            }
        };
        try {
            Ussd.sendRequest(this, request.getSimSlot(), request.getRequest(), callback,
                    new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            // A throw from Ussd.sendRequest reaches the server as the answer "USSD failed: -1".
            callback.onReceiveUssdResponseFailed(null, request.getRequest(), -1);
        }
    }

    private int versionCode() {
        try {
            // getLongVersionCode needs API 28; the value is cut to int for the request.
            return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
