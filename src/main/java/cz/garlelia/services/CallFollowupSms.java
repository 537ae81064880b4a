/*
 * Offers a follow-up SMS after a missed call. check posts, for each new eligible missed call, a
 * notification that opens CallFollowupSendActivity with the call-log id; the user picks one of the
 * saved templates there, and send hands it to MunicipalSmsLog. Settings live in a private
 * preferences file: "enabled", "cz_only" and the templates as a JSON array.
 */
package cz.garlelia.services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import cz.garlelia.R;
import cz.garlelia.ui.CallFollowupSendActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallFollowupSms {

  /**
   * Preference file name; settings, save and clear all use it, so check and the send screen read
   * the same values.
   */
  private static final String PREFERENCES  = "municipal_call_followup";
  private static final String TEMPLATES    = "templates";
  /**
   * Highest call-log _ID already examined; check only queries rows above it, and save removes it
   * so the scan starts over.
   */
  private static final String LAST_CALL_ID = "last_call_id";
  /**
   * Millis written by save. Unset, it reads as Long.MAX_VALUE, so no call passes the date filter
   * until the first save.
   */
  private static final String SINCE        = "since";
  private static final String CHANNEL      = "CHANNEL_CALL_FOLLOWUP";
  /**
   * Carries the call-log id to the send screen, which looks the row up again with recipient.
   */
  public  static final String EXTRA_CALL_ID = "cz.garlelia.CALL_FOLLOWUP_ID";
  /**
   * Order matters: check and recipient read these by index 0 to 3 as id, number, account component
   * and account id.
   */
  private static final String[] CALL_COLUMNS = {
    CallLog.Calls._ID, CallLog.Calls.NUMBER,
    CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, CallLog.Calls.PHONE_ACCOUNT_ID
  };

  private CallFollowupSms() { }

  /** A reply offered on the send screen. */
  public static final class Template {
    public final String title;
    public final String message;

    public Template(String title, String message) {
      this.title = title;
      this.message = message;
    }
  }

  /** The caller to answer, and the subscription the call rang on. */
  public static final class Recipient {
    public final String number;
    /**
     * Comes from MissedCallReplies.subscriptionForCall; eligible never builds a Recipient with a
     * negative value.
     */
    public final int subscription;

    Recipient(String number, int subscription) {
      this.number = number;
      this.subscription = subscription;
    }
  }

  public static SharedPreferences settings(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  public static List<Template> templates(Context context) {
    return decodeTemplates(settings(context).getString(TEMPLATES, "[]"));
  }

  /**
   * Writes each template as an object with title and message, in list order; decodeTemplates reads
   * the same shape back.
   */
  public static String encodeTemplates(List<Template> templates) {
    JSONArray array = new JSONArray();
    try {
      for (Template template : templates) {
        array.put(new JSONObject().put("title", template.title).put("message", template.message));
      }
    } catch (JSONException impossible) {
      // put throws only for a null name or a non-finite number, neither of which these string
      // values can be.
      throw new IllegalStateException(impossible);
    }
    return array.toString();
  }

  /** An unreadable value reads as no templates. */
  public static List<Template> decodeTemplates(String value) {
    List<Template> templates = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(value);
      for (int i = 0; i < array.length(); i++) {
        JSONObject row = array.getJSONObject(i);
        templates.add(new Template(row.getString("title"), row.getString("message")));
      }
    } catch (JSONException unreadable) {
      return new ArrayList<>();
    }
    return templates;
  }

  /**
   * Saving starts the scan over: only calls after this save are offered.
   */
  public static synchronized boolean save(
      Context context,
      boolean enabled,
      boolean czOnly,
      List<Template> templates
  ) {
    // commit writes synchronously and returns whether it succeeded, which save passes back.
    return settings(context).edit()
        .putBoolean("enabled", enabled)
        .putBoolean("cz_only", czOnly)
        .putString(TEMPLATES, encodeTemplates(templates))
        .putLong(SINCE, System.currentTimeMillis())
        .remove(LAST_CALL_ID)
        .commit();
  }

  public static synchronized void clear(Context context) {
    // With enabled removed, check returns early until the next save.
    settings(context).edit().clear().commit();
  }

  public static void createChannel(Context context) {
    // Channels exist only from API 26; earlier versions post without one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannel(
          CHANNEL, context.getString(R.string.followup_channel),
          NotificationManager.IMPORTANCE_HIGH));
    }
  }

  public static boolean needsNotificationPermission(Context context) {
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that this is false.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED;
  }

  public static boolean canNotify(Context context) {
    return GetCampaignsService.notificationsAllowed(context, CHANNEL);
  }

  /**
   * Posts one notification for each missed call since the last check that can be answered.
   */
  public static synchronized void check(Context context) {
    SharedPreferences prefs = settings(context);
    // Returns early when MunicipalActivation reports inactive, below API 30, when disabled,
    // without call-log access or without notification permission; LAST_CALL_ID then stays as it
    // was.
    if (!MunicipalActivation.isActive(context) ||
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
        !prefs.getBoolean("enabled", false) ||
        !MissedCallReplies.canReadCalls(context) ||
        needsNotificationPermission(context)
    ) {
      return;
    }
    // Takes the later of the resume time and the save time, so calls from before either are never
    // offered; saved at 1000 and resumed at 5000 gives 5000.
    long since = Math.max(MunicipalActivation.resumedAt(context), prefs.getLong(SINCE, Long.MAX_VALUE));
    // 0 when unset, so after a save every _ID passes the id filter.
    long lastCall = prefs.getLong(LAST_CALL_ID, 0L);
    try (Cursor calls = context.getContentResolver().query(
        CallLog.Calls.CONTENT_URI,
        CALL_COLUMNS,
        CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ? AND " +
            CallLog.Calls._ID + " > ?",
        new String[]{
          Integer.toString(CallLog.Calls.MISSED_TYPE), Long.toString(since), Long.toString(lastCall)
        },
        CallLog.Calls._ID + " ASC")) {
      if (calls == null) { return; }
      createChannel(context);
      while (calls.moveToNext()) {
        long callId = calls.getLong(0);
        // Committed before the eligibility check and the notification, so an ineligible call, or
        // one whose notify throws, is not examined again.
        prefs.edit().putLong(LAST_CALL_ID, callId).commit();
        Recipient recipient = eligible(context, prefs, calls.getString(1), calls.getString(2),
            calls.getString(3));
        if (recipient != null) { notify(context, callId, recipient); }
      }
    } catch (SecurityException | IllegalArgumentException | IllegalStateException error) {
      // The call log is unavailable; the next check tries again after the last handled call.
    }
  }

  private static void notify(Context context, long callId, Recipient recipient) {
    Intent open = new Intent(context, CallFollowupSendActivity.class)
        .putExtra(EXTRA_CALL_ID, callId)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The call id cast to int serves as both the notification id and the request code, so each
    // call keeps its own notification and intent; dismiss cancels with the same cast.
    NotificationManagerCompat.from(context).notify((int) callId,
        new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.followup_notification_title, recipient.number))
            .setContentText(context.getString(R.string.followup_notification_text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, (int) callId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build());
  }

  /** A caller that can be answered: a mobile number and a known SIM; otherwise null. */
  private static Recipient eligible(
      Context context,
      SharedPreferences prefs,
      String number,
      String account,
      String accountId
  ) {
    // cz_only reads as true when it was never saved.
    String normalized = MissedCallReplies.eligibleNumber(number, prefs.getBoolean("cz_only", true));
    int subscription = MissedCallReplies.subscriptionForCall(context, account, accountId);
    // Both must pass: a null number or a negative subscription makes the call unanswerable.
    return normalized == null || subscription < 0 ? null : new Recipient(normalized, subscription);
  }

  /** The caller of that missed call, or null when it can't be answered. */
  public static Recipient recipient(Context context, long callId) {
    // Negative ids are rejected before any query.
    if (callId < 0 || !MissedCallReplies.canReadCalls(context)) { return null; }
    try (Cursor call = context.getContentResolver().query(
        CallLog.Calls.CONTENT_URI,
        CALL_COLUMNS,
        CallLog.Calls._ID + " = ? AND " + CallLog.Calls.TYPE + " = ?",
        new String[]{Long.toString(callId), Integer.toString(CallLog.Calls.MISSED_TYPE)},
        null)) {
      if (call == null || !call.moveToFirst()) { return null; }
      // Eligibility is checked against the current settings, which may have changed since the
      // notification was posted.
      return eligible(context, settings(context), call.getString(1), call.getString(2),
          call.getString(3));
    } catch (SecurityException | IllegalArgumentException | IllegalStateException error) {
      return null;
    }
  }

  public static boolean send(Context context, long callId, Recipient recipient, String text) {
    // Removes the notification before sending, so it is gone whether or not the send succeeds.
    dismiss(context, callId);
    return MunicipalSmsLog.send(context, MunicipalSmsLog.Kind.FOLLOWUP, recipient.subscription,
        recipient.number, text);
  }

  public static void dismiss(Context context, long callId) {
    // Same int cast as notify, so the id matches the posted notification.
    NotificationManagerCompat.from(context).cancel((int) callId);
  }

}
