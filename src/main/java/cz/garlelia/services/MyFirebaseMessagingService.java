/*
 * Reacts to Firebase Cloud Messaging events. A new token schedules UpdateTokenWorker. Any incoming
 * message, whatever its content, makes GetCampaignsService fetch now (a running one is woken)
 * unless no server and user are stored.
 */
package cz.garlelia.services;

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

    SharedPreferences preferences = getSharedPreferences(
      "PREF_SETTINGS", MODE_PRIVATE);
    String server = preferences.getString(
      "PREF_SERVER", "");
    int userId = preferences.getInt("PREF_USER_ID", 0);
    if (TextUtils.isEmpty(server) || userId == 0) return;

    GetCampaignsService.enqueue(getApplicationContext(), true);

  }

}
