/*
 * Forwards incoming SMS to the numbers saved on the forwarding screen, on the SIM each message came
 * in on. The settings live in their own preferences file: "enabled" and "recipients", a list of
 * E.164 numbers joined with ", ".
 */
package cz.garlelia.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;

import cz.garlelia.R;
import cz.garlelia.others.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ForwardReceivedMessages {

  private static final String PREFERENCES = "municipal_forward_received";
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private ForwardReceivedMessages() { }

  public static SharedPreferences settings(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  public static synchronized boolean save(Context context, boolean enabled, String recipients) {
    return settings(context).edit()
        .putBoolean("enabled", enabled)
        .putString("recipients", recipients)
        .commit();
  }

  public static synchronized void clear(Context context) {
    settings(context).edit().clear().commit();
  }

  /**
   * Turns a comma-separated list into E.164 numbers joined with ", ". Returns null when the list
   * holds no number or any entry is not a valid mobile number.
   */
  public static String normalizeRecipients(String raw) {
    if (raw == null) { return null; }
    List<String> numbers = new ArrayList<>();
    for (String entry : raw.split(",")) {
      if (entry.trim().isEmpty()) { continue; }
      String number = MissedCallReplies.eligibleNumber(entry.trim(), false);
      if (number == null) { return null; }
      numbers.add(number);
    }
    return numbers.isEmpty() ? null : String.join(", ", numbers);
  }

  public static String testMessage(Context context) {
    return context.getString(R.string.forward_test_message);
  }

  /**
   * Off the main thread, sends the text with its sender to every saved recipient, on the
   * subscription it arrived on (or the SIM in its slot, or the default SMS subscription), then
   * runs done.
   */
  public static void enqueue(
      Context context,
      int subscriptionId,
      int simSlot,
      String number,
      String text,
      long timestamp,
      Runnable done
  ) {
    Context app = context.getApplicationContext();
    executor.execute(() -> {
      try {
        int subscription = subscriptionId;
        if (subscription < 0) {
          Integer slotSubscription = Common.getSubscriptionId(app, simSlot);
          subscription = slotSubscription != null
              ? slotSubscription : SmsManager.getDefaultSmsSubscriptionId();
        }
        String recipients = normalizeRecipients(settings(app).getString("recipients", ""));
        if (recipients == null) { return; }
        String message = app.getString(R.string.forward_message, number, text);
        for (String recipient : recipients.split(", ")) {
          MunicipalSmsLog.send(app, MunicipalSmsLog.Kind.FORWARD, subscription, recipient, message);
        }
      } finally {
        done.run();
      }
    });
  }

}
