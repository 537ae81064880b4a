/*
 * Schedules a recurring job that, while the device has a network connection, passes a server value
 * to SyncMessagesStatusService.enqueueSync. enqueueWork stores the server in the request's input
 * data under EXTRA_SERVER, and doWork reads it back from that same key on every run, so the two
 * key strings must match.
 */
package cz.garlelia.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.garlelia.services.SyncMessagesStatusService;

import java.util.concurrent.TimeUnit;

public class SyncMessagesStatusWorker extends Worker {

    private static final String WORK_TAG = "SYNC_MESSAGES_STATUS_WORK";

    public SyncMessagesStatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueWork(Context context, String server) {
        Data data = new Data.Builder()
                .putString("EXTRA_SERVER", server)
                .build();

        // App must be connected to internet to perform synchronisation
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Periodically 15 minutes
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncMessagesStatusWorker.class, 15, TimeUnit.MINUTES)
                .setInputData(data)
                .setConstraints(constraints)
                .build();

        // UPDATE keeps one periodic job under WORK_TAG, so calling enqueueWork again, for example
        // with a different server, changes the existing job's request instead of adding a second
        // job.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("GarleLia", "SyncMessagesStatusWorker: doWork");

        String server = getInputData().getString("EXTRA_SERVER");
        // Without a stored server the run does nothing but still reports success, so WorkManager
        // does not retry it and the job waits for its next period.
        if(server != null) {
            SyncMessagesStatusService.enqueueSync(getApplicationContext(), server);
        }

        return Result.success();
    }
}
