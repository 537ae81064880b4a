/*
 * Uploads pending received messages through ReceivedMessage.sendPending, either on a recurring
 * 15-minute schedule or as a single run. Both scheduling methods put the server and user id into
 * the request's input data. The single-run path also sets EXTRA_ONE_SHOT, which makes doWork first
 * check that the municipal setting is on and that those values match the ones saved in the
 * PREF_SETTINGS preferences. A false result from sendPending becomes Result.retry, so WorkManager
 * runs the work again later.
 */
package cz.garlelia.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.garlelia.models.ReceivedMessage;

import java.util.concurrent.TimeUnit;

public class SyncReceivedMessagesWorker extends Worker {

    private static final String WORK_TAG = "SYNC_RECEIVED_WORK";
    /**
     * The two names keep the periodic and one-shot jobs in separate unique queues, so scheduling
     * one never replaces the other or chains onto it.
     */
    private static final String MUNICIPAL_WORK_TAG = "MUNICIPAL_SYNC_RECEIVED_WORK";

    public SyncReceivedMessagesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueWork(Context context, String server, int userId) {
        Data data = new Data.Builder()
                .putString("EXTRA_SERVER", server)
                .putInt("EXTRA_USER_ID", userId)
                .build();

        // App must be connected to internet to perform synchronisation
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Periodically 15 minutes
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncReceivedMessagesWorker.class, 15, TimeUnit.MINUTES)
                .setInputData(data)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    public static void enqueueMunicipalSync(Context context, String server, int userId) {
        Data data = new Data.Builder()
                .putString("EXTRA_SERVER", server)
                .putInt("EXTRA_USER_ID", userId)
                .putBoolean("EXTRA_ONE_SHOT", true)
                .build();

        // App must be connected to internet to perform synchronisation
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncReceivedMessagesWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .build();

        // APPEND_OR_REPLACE chains this request after any unfinished one-shot sync already queued
        // under the same name, so the runs happen one after another. If that earlier chain failed
        // or was cancelled, it is dropped and this request starts a new chain.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(MUNICIPAL_WORK_TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("GarleLia", "SyncReceivedMessagesWorker: doWork");

        // If server is empty or empty user, act like run without anything
        String server = getInputData().getString("EXTRA_SERVER");
        // 0 is the default when no user id was stored, and the check below treats it like a
        // missing server.
        int userId = getInputData().getInt("EXTRA_USER_ID", 0);
        if(server != null && userId != 0) {
            Context context = getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);

            boolean oneshot = getInputData().getBoolean("EXTRA_ONE_SHOT", false);
            if(oneshot) {
                // Check if municipal sync is enabled
                boolean enabled = sp.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false);
                // Settings are read when the work runs, not when it was queued, so a change made
                // in between decides the outcome: a job queued for user 7 that finds PREF_USER_ID
                // set to 0 or to another id fails the match and ends without uploading.
                int spUserId = sp.getInt("PREF_USER_ID", 0);
                String spServer = sp.getString("PREF_SERVER", "");

                // Check if user is logged in and municipal sync is enabled on this phone
                if(enabled && userId == spUserId && server.equals(spServer)) {
                    boolean result = ReceivedMessage.sendPending(context, server, userId);
                    return result ? Result.success() : Result.retry();
                } else {
                    // The result is success rather than failure or retry, so a job that no longer
                    // matches the saved settings is dropped without being run again.
                    return Result.success();
                }
            }

            // Runs without EXTRA_ONE_SHOT, meaning the periodic ones, upload what is stored for
            // this server and user.
            return ReceivedMessage.sendPending(context, server, userId) ? Result.success() : Result.retry();
        }
        return Result.success();
    }
}
