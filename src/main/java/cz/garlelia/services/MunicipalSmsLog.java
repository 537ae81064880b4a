/*
 * Keeps a short history of municipal SMS as one JSON array in a private preferences file, and
 * sends messages through it. send splits the text, opens an entry with begin, attaches one result
 * broadcast per part and submits under MunicipalActivation.runIfCurrent. SentResult then calls
 * result for each part to count it as sent or failed, and latest turns rows into Entry objects for
 * display. Every read-modify-write of the array runs in a static synchronized method, so writers
 * do not interleave.
 */
package cz.garlelia.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;

import cz.garlelia.R;
import cz.garlelia.others.GatewayDiagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MunicipalSmsLog {

  /** User-visible categories of municipal SMS. */
  public enum Kind {
    FORWARD(R.string.activity_forward),
    MISSED(R.string.activity_missed),
    FOLLOWUP(R.string.activity_followup),
    ALERT(R.string.activity_alert),
    TEST_FORWARD(R.string.activity_test_forward),
    TEST_ALERT(R.string.activity_test_alert);

    public final int label;

    Kind(int label) { this.label = label; }
  }

  private static final String PREFERENCES = "municipal_sms_activity";
  private static final String ROWS = "rows";
  private static final String ID = "id";
  private static final String KIND = "kind";
  private static final String TIME = "time";
  private static final String SLOT = "slot";
  private static final String COUNT = "count";
  private static final String SENT = "sent";
  private static final String FAILED = "failed";
  private static final int CAPACITY = 30;
  private static final long WAIT_MILLIS =
      java.util.concurrent.TimeUnit.MINUTES.toMillis(2);

  private MunicipalSmsLog() { }

  private static SharedPreferences settings(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * An unreadable stored value reads as empty, and the next begin replaces it.
   */
  private static JSONArray rows(Context context) {
    try {
      return new JSONArray(settings(context).getString(ROWS, "[]"));
    } catch (JSONException unreadable) {
      return new JSONArray();
    }
  }

  public static synchronized void clear(Context context) {
    settings(context).edit().clear().commit();
  }

  public static synchronized List<Entry> latest(Context context, int limit) {
    JSONArray all = rows(context);
    List<Entry> entries = new ArrayList<>();
    long now = System.currentTimeMillis();
    // Rows are appended, so walking from the end gives the newest first, at most limit of them.
    for (int index = all.length() - 1; index >= 0 && entries.size() < limit; index--) {
      JSONObject row = all.optJSONObject(index);
      if (row == null) { continue; }
      try {
        long time = row.getLong(TIME);
        int result = resultLabel(
            row.optInt(COUNT),
            row.optInt(SENT),
            row.optInt(FAILED),
            now - time);
        entries.add(new Entry(Kind.valueOf(row.getString(KIND)), time,
            row.optInt(SLOT, -1), result));
      } catch (JSONException | IllegalArgumentException skipped) {
        /* A corrupt entry is skipped; the others are still listed. */
      }
    }
    return entries;
  }

  /**
   * Any failed part decides the label: partial if some part was sent, otherwise failed. Sent needs
   * every part confirmed; otherwise the entry is pending for two minutes and unknown after that.
   * Example: 3 parts, 2 sent, none failed, 3 minutes old gives unknown.
   */
  static int resultLabel(int parts, int sent, int failed, long age) {
    if (failed > 0) {
      return sent > 0 ? R.string.activity_partial : R.string.activity_failed;
    }
    if (parts > 0 && sent == parts) { return R.string.activity_sent; }
    return age >= WAIT_MILLIS ? R.string.activity_unknown : R.string.activity_pending;
  }

  /** Records a new entry and returns its id, or null if it could not be stored. */
  public static synchronized String begin(
      Context context,
      Kind kind,
      int subscription,
      int parts
  ) {
    JSONArray previous = rows(context);
    JSONArray updated = new JSONArray();
    // Copies only the newest CAPACITY - 1 rows, so the new row keeps the array at 30. With 30
    // stored, copying starts at index 1.
    for (int index = Math.max(0, previous.length() - CAPACITY + 1);
         index < previous.length(); index++) {
      updated.put(previous.optJSONObject(index));
    }
    int slot = -1;
    for (SubscriptionInfo info : GatewayDiagnostics.activeSims(context)) {
      if (info.getSubscriptionId() == subscription) {
        slot = info.getSimSlotIndex();
        break;
      }
    }
    String id = UUID.randomUUID().toString();
    try {
      updated.put(new JSONObject()
          .put(ID, id)
          .put(KIND, kind.name())
          .put(TIME, System.currentTimeMillis())
          .put(SLOT, slot)
          .put(COUNT, parts));
    } catch (JSONException impossible) {
      return null;
    }
    // The id is returned only after a synchronous commit, so a null id means no entry and no
    // result tracking.
    return settings(context).edit().putString(ROWS, updated.toString()).commit()
        ? id : null;
  }

  public static synchronized void result(
      Context context,
      String id,
      boolean sent
  ) {
    if (id == null) { return; }
    JSONArray updated = rows(context);
    for (int i = updated.length() - 1; i >= 0; i--) {
      JSONObject row = updated.optJSONObject(i);
      if (row == null || !id.equals(row.optString(ID))) { continue; }
      int total = row.optInt(SENT) + row.optInt(FAILED);
      // Counting stops at COUNT, so repeated or extra broadcasts cannot push sent plus failed past
      // the number of parts. Only the newest row with this id is touched.
      if (total < row.optInt(COUNT)) {
        String field = sent ? SENT : FAILED;
        try {
          row.put(field, row.optInt(field) + 1);
          settings(context).edit().putString(ROWS, updated.toString()).apply();
        } catch (JSONException ignored) { }
      }
      return;
    }
  }

  /** Submits the message only while the activation run is current, so deactivation/clear cannot intervene. */
  public static boolean send(
      Context context,
      Kind kind,
      int subscription,
      String number,
      String text
  ) {
    long run = MunicipalActivation.currentRun(context);
    if (run == MunicipalActivation.INACTIVE) { return false; }
    String id = null;
    try {
      SmsManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? context.getSystemService(SmsManager.class)
              .createForSubscriptionId(subscription)
          : SmsManager.getSmsManagerForSubscriptionId(subscription);
      ArrayList<String> parts = manager.divideMessage(text);
      id = begin(context, kind, subscription, parts.size());
      ArrayList<PendingIntent> results = null;
      if (id != null) {
        /* One explicitly scoped receiver owns both single and multipart completions. The data
           Uri keeps otherwise identical part results distinct while preserving extras. */
        results = new ArrayList<>();
        // PendingIntents that differ only in extras would be treated as one and reused. The data
        // Uri with the part index keeps each part's intent distinct.
        for (int i = 0; i < parts.size(); i++) {
          Intent result = new Intent(context, SentResult.class)
              .putExtra(ID, id)
              .setData(Uri.parse("garlelia-result://" + id + "/" + i));
          results.add(PendingIntent.getBroadcast(context, 0, result,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
        }
      }
      ArrayList<PendingIntent> resultIntents = results;
      // Submission runs under the activation lock, so a pause or clear happens either before it,
      // and nothing is sent, or after the message is handed to the platform.
      boolean queued = MunicipalActivation.runIfCurrent(context, run, () -> {
        if (parts.size() == 1) {
          manager.sendTextMessage(number, null, parts.get(0),
              resultIntents == null ? null : resultIntents.get(0), null);
        } else {
          manager.sendMultipartTextMessage(number, null, parts,
              resultIntents, null);
        }
      });
      // Refused because the run ended: one failure is counted, which marks the entry failed.
      // result ignores a null id.
      if (!queued) { result(context, id, false); }
      return queued;
    } catch (RuntimeException refused) {
      // A platform refusal still leaves a visible failed entry. If begin had not run yet, an entry
      // with a single part is created first.
      if (id == null) { id = begin(context, kind, subscription, 1); }
      result(context, id, false);
      return false;
    }
  }

  /** Counts the sent result of each message part. */
  public static final class SentResult extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      // RESULT_OK counts the part as sent, and any other result code counts it as failed.
      result(
          context,
          intent.getStringExtra(ID),
          getResultCode() == android.app.Activity.RESULT_OK);
    }
  }

  /**
   * One row for display. slot is the SIM slot index or -1, and result is a string resource id from
   * resultLabel.
   */
  public static final class Entry {

    public final Kind kind;
    public final long time;
    public final int slot;
    public final int result;

    Entry(Kind kind, long time, int slot, int result) {
      this.kind = kind;
      this.time = time;
      this.slot = slot;
      this.result = result;
    }
  }

}
