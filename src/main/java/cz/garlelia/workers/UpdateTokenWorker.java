/*
 * Sends this device's cloud messaging token to the server saved in PREF_SETTINGS for the saved
 * user id, as one-off background work that waits for a network connection. The server and user are
 * read from preferences when the work runs rather than passed in, so the call uses whatever is
 * stored at that moment.
 */
package cz.garlelia.workers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.garlelia.models.JsonResponse;
import cz.garlelia.others.Common;
import cz.garlelia.others.Firebase;
import cz.garlelia.services.MyWebService;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateTokenWorker extends Worker {

    public UpdateTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueWork(Context context) {
        // App must be connected to internet to update the token
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Run onetime work request
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateTokenWorker.class)
                .setConstraints(constraints)
                .build();

        // This is a plain enqueue, not unique work, so each call adds another request and several
        // may be pending at once.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
        String server = sp.getString("PREF_SERVER", "");
        int userId = sp.getInt("PREF_USER_ID", 0);

        // No server and user, do nothing
        if (!TextUtils.isEmpty(server) && userId != 0) {
            MyWebService webService = Common.getWebService(server);

            // Get token and update it on the server
            try {
                String token = Firebase.getCloudMessagingToken();
                Call<JsonResponse> updateTokenCall = webService.updateToken(Common.getAndroidId(getApplicationContext()), userId, token);
                Response<JsonResponse> response = updateTokenCall.execute();
                if (response.isSuccessful()) {
                    JsonResponse jsonResponse = response.body();
                    // An error with code 401 also counts as done, so that response ends the work
                    // instead of being retried.
                    if (jsonResponse != null && (jsonResponse.getSuccess() || jsonResponse.getError().getCode() == 401)) {
                        return Result.success();
                    }
                }
            } catch (Exception ignore) {
            }

            // Reached on a non-2xx response, a null body, any other error code, or any exception
            // from fetching the token or making the call, since the catch swallows all of them.
            return Result.retry();
        } else {
            // With no saved server or user there is nothing to update, and failure tells
            // WorkManager not to retry.
            return Result.failure();
        }
    }
}
