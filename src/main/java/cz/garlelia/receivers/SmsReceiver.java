/*
 * Handles incoming SMS while MunicipalActivation reports the app active and a server and user id
 * are stored. It joins the parts of a multipart message and works out the SIM slot from
 * vendor-specific intent extras. It then feeds two independent consumers: ForwardReceivedMessages
 * when forwarding is enabled, and, when municipal sync is enabled, a ReceivedMessage saved to its
 * box followed by SyncReceivedMessagesWorker.enqueueMunicipalSync. Forwarding runs first, so it
 * still happens when municipal sync is off.
 */
package cz.garlelia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cz.garlelia.models.ReceivedMessage;
import cz.garlelia.services.ForwardReceivedMessages;
import cz.garlelia.services.MunicipalActivation;
import cz.garlelia.workers.SyncReceivedMessagesWorker;

import java.util.Objects;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MunicipalActivation.isActive(context) && Objects.equals(intent.getAction(), Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            final SharedPreferences
                    preferences = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);

            final String
                    server = preferences.getString("PREF_SERVER", null);

            final int
                    userId = preferences.getInt("PREF_USER_ID", 0);

            final boolean
                    municipal = preferences.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false),
                    forwardEnabled = ForwardReceivedMessages.settings(context).getBoolean("enabled", false);

            // Nothing is done unless a server and a nonzero user id are stored and at least one of
            // the two consumers is enabled.
            if (!TextUtils.isEmpty(server) && userId != 0 && (municipal || forwardEnabled)) {
                final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

                if (messages == null || messages.length < 1) {
                    Log.d("GarleLia", "SmsReceiver: null or zero message");
                    return;
                }

                try {
                    final StringBuilder message = new StringBuilder();

                    // Parts are joined in array order; the sender comes from the first part and
                    // the timestamp from the last.
                    for (SmsMessage m : messages)
                        message.append(m.getDisplayMessageBody());

                    final String number = messages[0].getDisplayOriginatingAddress();

                    // Stays -1 when no extra yields a slot.
                    int simSlot = SubscriptionManager.INVALID_SIM_SLOT_INDEX;

                    final Bundle extras = intent.getExtras();

                    // Vendors put the SIM slot into different extras; the first known key wins
                    if (extras != null) {
                        // Keys are visited in the bundle's own order. Named slot keys end the loop
                        // at once with their int value (-1 if it is not an int). Any other key
                        // containing slot or sim is parsed from its text and the loop goes on, so
                        // a later key can overwrite it.
                        keys:
                        for (String key : extras.keySet()) {
                            switch (key) {
                                case "slot_id":
                                    simSlot = extras.getInt("slot_id", -1);
                                    break keys;
                                case "slot":
                                case "slotId":
                                case "slotIdx":
                                    simSlot = extras.getInt(key, -1);
                                    break keys;
                                case "simId":
                                case "simSlot":
                                case "simnum":
                                    simSlot = extras.getInt(key, -1);
                                    break keys;
                                // This extra holds a subscription id; it becomes a slot only with
                                // READ_PHONE_STATE and an active subscription, otherwise the loop
                                // continues.
                                case "subscription":
                                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                        final int subscriptionId = extras.getInt(key, -1);
                                        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                                        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);

                                        if (subscriptionInfo != null) {
                                            simSlot = subscriptionInfo.getSimSlotIndex();
                                            break keys;
                                        }
                                    }
                                    break;
                                default:
                                    if (key.toLowerCase(Locale.ENGLISH).contains("slot") || key.toLowerCase(Locale.ENGLISH).contains("sim")) {
                                        Object v = extras.get(key);
                                        if (v != null)
                                            try {
                                                simSlot = Integer.parseInt(v.toString());
                                            } catch (Exception ignored) {
                                            }
                                    }
                            }

                            // Only keys that do not end the loop are logged.
                            Log.d("GarleLia", String.format("SmsReceiver: '%1$s' has value of '%2$s'", key, extras.get(key)));
                        }
                    }

                    long timestamp = messages[messages.length - 1].getTimestampMillis();

                    if (forwardEnabled) {
                        // The subscription id comes from EXTRA_SUBSCRIPTION_INDEX, then the
                        // subscription extra, then -1.
                        final int subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, intent.getIntExtra("subscription", -1));
                        // goAsync keeps the broadcast alive after onReceive returns; its finish is
                        // handed to the forwarder as the completion callback, so the broadcast
                        // ends when that callback runs.
                        final PendingResult pendingResult = goAsync();

                        ForwardReceivedMessages.enqueue(
                                context,
                                subscriptionId,
                                simSlot,
                                number,
                                message.toString(),
                                timestamp,
                                pendingResult::finish
                        );
                    }

                    if (!municipal)
                        return;

                    // Timestamps more than 24 hours old are replaced by now: a message stamped 25
                    // hours ago is stored as sent now, while one stamped 2 hours ago keeps its
                    // time.
                    Date sentTime = System.currentTimeMillis() - timestamp > TimeUnit.HOURS.toMillis(24) ? new Date() : new Date(timestamp);

                    ReceivedMessage msg = new ReceivedMessage();

                    msg.setServer(server);
                    msg.setSentDate(sentTime);
                    msg.setReceivedDate(new Date());
                    msg.setSimSlot(simSlot);
                    msg.setNumber(number);
                    msg.setMessage(message.toString());
                    msg.setUserID(userId);

                    // The message is saved locally first, then the municipal sync is queued for
                    // this server and user.
                    ReceivedMessage.getBox(context).put(msg);
                    SyncReceivedMessagesWorker.enqueueMunicipalSync(context, server, userId);

                    Log.d("GarleLia", String.format("Received message from %1$s on SIM in slot index %2$d sent at %3$s.", number, simSlot, sentTime));
                } catch (NullPointerException e) {
                    Log.d("GarleLia", "SmsReceiver: NPE inside SmsMessage");
                }
            }
        }
    }
}
