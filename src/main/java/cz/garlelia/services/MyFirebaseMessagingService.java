/*
 * Reacts to Firebase Cloud Messaging events. A new token schedules UpdateTokenWorker. Any incoming
 * message, whatever its content, queues a campaign fetch unless GetCampaignsService is already
 * running or no server and user are stored.
 */
package cz.garlelia.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.garlelia.workers.UpdateTokenWorker;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  @Override public void onNewToken(String token) {

    UpdateTokenWorker.enqueueWork(this);

  }

  @Override public void onMessageReceived(RemoteMessage remoteMessage) {

    ActivityManager manager
        = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    // Skips the push when GetCampaignsService already appears among running services, so a second
    // fetch is not queued.
    for (ActivityManager.RunningServiceInfo service :
           manager.getRunningServices(Integer.MAX_VALUE))
      if (GetCampaignsService.class.getName().equals(service.service.getClassName()))
        return;

    SharedPreferences preferences = getSharedPreferences(
      "PREF_SETTINGS", MODE_PRIVATE);
    String server = preferences.getString(
      "PREF_SERVER", "");
    int userId = preferences.getInt("PREF_USER_ID", 0);
    if (TextUtils.isEmpty(server) || userId == 0) return;

    GetCampaignsService.enqueue(getApplicationContext(), true);

  }

}
