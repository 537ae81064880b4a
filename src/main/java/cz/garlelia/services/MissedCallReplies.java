/*
 * Sends a configured SMS reply to recent missed calls from mobile numbers, using settings kept in
 * a private preferences file. save stores the settings with a fresh revision and start time. check
 * scans the call log for missed calls above the last handled call id and passes each one, oldest
 * first, to process. process filters the call, applies the per-caller limit, records its state and
 * only then hands the message to MunicipalSmsLog.send. The REVISION and LAST_CALL_ID keys let a
 * stale or concurrent scan see that the settings changed or that a call was already handled.
 */
package cz.garlelia.services;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import cz.garlelia.others.GatewayDiagnostics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class MissedCallReplies {

  private static final String PREFERENCES    = "municipal_missed_call_replies";
  private static final String REVISION       = "revision";
  private static final String LAST_CALL_ID   = "last_call_id";
  private static final String SINCE          = "since";
  public  static final String ENABLED        = "enabled";
  public  static final String SUBSCRIPTION   = "subscription";
  public  static final String MESSAGE        = "message";
  public  static final String ALL_DAY        = "all_day";
  public  static final String START          = "start";
  public  static final String END            = "end";
  public  static final String CZ_ONLY        = "cz_only";
  public  static final String LIMIT_REPLIES  = "limit_replies";
  /**
   * The key is followed by the Base64 SHA-256 of the caller's E.164 number, and the value is the
   * time of the last reply to that caller.
   */
  private static final String RECIPIENT_PREFIX = "recipient_";

  private static final long RECENT_CALL     = TimeUnit.MINUTES.toMillis(5);
  private static final long REPLY_INTERVAL  = TimeUnit.HOURS.toMillis(24);
  private static final String[] CALL_COLUMNS = {
    CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
    CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, CallLog.Calls.PHONE_ACCOUNT_ID
  };

  private MissedCallReplies() { }

  public static SharedPreferences settings(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  public static synchronized boolean save(
      Context context,
      boolean enabled,
      int subscription,
      String message,
      boolean allDay,
      int start,
      int end,
      boolean czOnly,
      boolean limitReplies
  ) {
    // Saving resets the scan. SINCE becomes now, so only calls after this save qualify, and
    // LAST_CALL_ID is dropped. The new REVISION makes process ignore rows from a scan that began
    // under the old settings. commit writes synchronously, so a following check sees the new
    // values.
    return settings(context)
        .edit()
        .putBoolean(ENABLED, enabled)
        .putInt(SUBSCRIPTION, subscription)
        .putString(MESSAGE, message)
        .putBoolean(ALL_DAY, allDay)
        .putInt(START, start)
        .putInt(END, end)
        .putBoolean(CZ_ONLY, czOnly)
        .putBoolean(LIMIT_REPLIES, limitReplies)
        .putLong(SINCE, System.currentTimeMillis())
        .putString(REVISION, UUID.randomUUID().toString())
        .remove(LAST_CALL_ID)
        .commit();
  }

  public static synchronized void clear(Context context) {
    settings(context).edit().clear().commit();
  }

  public static boolean canReadCalls(Context context) {
    return context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Replies to newly seen missed calls from mobile numbers. A call that is not eligible is
   * consumed and is not reevaluated if the user edits the settings later.
   */
  public static void check(Context context) {
    if (!MunicipalActivation.isActive(context)) {
      return;
    }
    // TelephonyManager.getSubscriptionId(PhoneAccountHandle), used to match a call to its SIM,
    // exists only from API 30.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
        !canReadCalls(context) ||
        !GatewayDiagnostics.canSendSms(context)
    ) {
      return;
    }

    SharedPreferences prefs = settings(context);
    String revision = prefs.getString(REVISION, "");
    if (!prefs.getBoolean(ENABLED, false) || revision.isEmpty()) {
      return;
    }
    long now = System.currentTimeMillis();
    // Calls must be no older than the latest of the resume time, the save time and five minutes
    // ago. Example: saved at 10:00 and never resumed, with now at 10:20, gives a lower bound of
    // 10:15.
    long oldest = Math.max(
        MunicipalActivation.resumedAt(context),
        Math.max(prefs.getLong(SINCE, Long.MAX_VALUE), now - RECENT_CALL)
    );
    long lastCall = prefs.getLong(LAST_CALL_ID, 0L);
    // Ascending _ID order lets LAST_CALL_ID only grow. The _ID > lastCall filter skips calls
    // already handled by an earlier check.
    try (Cursor calls = context.getContentResolver().query(
        CallLog.Calls.CONTENT_URI,
        CALL_COLUMNS,
        CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NUMBER_PRESENTATION + " = ? AND " +
            CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls._ID + " > ?",
        new String[]{
          Integer.toString(CallLog.Calls.MISSED_TYPE),
          Integer.toString(CallLog.Calls.PRESENTATION_ALLOWED),
          Long.toString(oldest), Long.toString(lastCall)
        },
        CallLog.Calls._ID + " ASC")) {
      if (calls == null) { return; }
      while (calls.moveToNext()) {
        process(context, prefs, revision, calls.getLong(0), calls.getString(1),
            calls.getLong(2), calls.getString(3), calls.getString(4));
      }
    } catch (SecurityException | IllegalArgumentException | IllegalStateException error) {
      // Calls processed before the failure already had their ids committed, so the next check
      // resumes after them.
      Log.w("MissedCallReplies", "Call log unavailable");
    }
  }

  /**
   * Synchronized so two checks cannot both answer one call. The revision and last id are re-read
   * under the lock, and a call at or below LAST_CALL_ID or from a superseded revision is dropped.
   * An interrupted thread stops without consuming the call.
   */
  private static synchronized void process(
      Context context,
      SharedPreferences prefs,
      String revision,
      long callId,
      String number,
      long callTime,
      String account,
      String accountId
  ) {
    if (Thread.currentThread().isInterrupted() ||
        !revision.equals(prefs.getString(REVISION, "")) ||
        callId <= prefs.getLong(LAST_CALL_ID, 0L)
    ) {
      return;
    }

    // Every outcome below, except a failed final commit, records this call id so the call is not
    // seen again.
    SharedPreferences.Editor update = prefs.edit().putLong(LAST_CALL_ID, callId);
    int subscription = prefs.getInt(SUBSCRIPTION, -1);
    String message = prefs.getString(MESSAGE, "");
    String normalized = eligibleNumber(number, prefs.getBoolean(CZ_ONLY, true));
    long now = System.currentTimeMillis();
    // The conditions are rechecked now rather than at query time. The call must still be under
    // five minutes old and inside the schedule, it must have rung on the configured subscription,
    // and that SIM must still be active. A -1 from subscriptionForCall never matches, because
    // negative subscriptions are rejected first.
    if (subscription < 0 || message.trim().isEmpty() || normalized == null ||
        callTime > now || now - callTime > RECENT_CALL ||
        !withinSchedule(prefs, callTime) ||
        subscriptionForCall(context, account, accountId) != subscription ||
        GatewayDiagnostics.activeSims(context)
          .stream()
          .noneMatch(sim -> sim.getSubscriptionId() == subscription)
    ) {
      update.commit();
      return;
    }

    String recipientKey = RECIPIENT_PREFIX + fingerprint(normalized);
    /* Optionally reply to the same caller at most once per reply interval. */
    if (prefs.getBoolean(LIMIT_REPLIES, true) &&
        prefs.getLong(recipientKey, 0L) > now - REPLY_INTERVAL) {
      // Example: with a reply at 09:00 and a new call at 20:00 the same day, 09:00 is later than
      // 20:00 minus 24 hours, so the call is consumed silently.
      update.commit();
      return;
    }

    // Expired reply times are pruned in the same edit, so recipient keys do not pile up.
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      if (entry.getKey().startsWith(RECIPIENT_PREFIX) &&
          entry.getValue() instanceof Long &&
          (Long) entry.getValue() <= now - REPLY_INTERVAL
      ) {
        update.remove(entry.getKey());
      }
    }
    // The reply time and call id are committed before sending. If the write fails, nothing is sent
    // and the call stays unhandled.
    if (!update.putLong(recipientKey, now).commit()) { return; }
    MunicipalSmsLog.send(
        context,
        MunicipalSmsLog.Kind.MISSED,
        subscription,
        normalized,
        message
    );
  }

  /**
   * Turns the call log's flattened component name and account id into a PhoneAccountHandle and
   * asks TelephonyManager for its subscription. A missing piece, an older platform or a refused
   * lookup yields -1.
   */
  static int subscriptionForCall(
      Context context,
      String componentName,
      String accountId
  ) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
        componentName == null ||
        accountId == null) {
      return -1;
    }
    ComponentName component = ComponentName.unflattenFromString(componentName);
    TelephonyManager manager = context.getSystemService(TelephonyManager.class);
    if (component == null || manager == null) {
      return -1;
    }
    try {
      PhoneAccountHandle account = new PhoneAccountHandle(component, accountId);
      return manager.getSubscriptionId(account);
    } catch (SecurityException | IllegalArgumentException |
             UnsupportedOperationException error) {
      return -1;
    }
  }

  static String eligibleNumber(String raw, boolean czOnly) {
    /* Anything other than a plain dial string is not a number that can be replied to. */
    if (raw == null || !raw.matches("[+0-9().\\-\\s]+")) { return null; }
    PhoneNumberUtil parser = PhoneNumberUtil.getInstance();
    try {
      // A number without a country prefix is read as Czech. Only numbers the library classes as
      // MOBILE pass; FIXED_LINE_OR_MOBILE is rejected. E.164 output gives one fingerprint per
      // caller whatever the call log's formatting.
      Phonenumber.PhoneNumber number = parser.parse(raw, "CZ");
      if (!parser.isValidNumber(number) ||
          (czOnly && number.getCountryCode() != 420) ||
          parser.getNumberType(number) != PhoneNumberUtil.PhoneNumberType.MOBILE
      ) { return null; }
      return parser.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException error) {
      return null;
    }
  }

  private static boolean withinSchedule(SharedPreferences prefs, long time) {
    if (prefs.getBoolean(ALL_DAY, true)) { return true; }
    Calendar call = Calendar.getInstance();
    call.setTimeInMillis(time);
    int minute = call.get(Calendar.HOUR_OF_DAY) * 60 + call.get(Calendar.MINUTE);
    int start = prefs.getInt(START, 0);
    int end = prefs.getInt(END, 0);
    // START and END are minutes since local midnight. A start after the end is an overnight
    // window: start 1320 and end 360 accept minutes 1380 and 300 but not 420. When start equals
    // end, the second branch accepts every minute.
    return start < end ? minute >= start && minute < end : minute >= start || minute < end;
  }

  private static String fingerprint(String number) {
    try {
      // Every Java platform must provide SHA-256, so the catch branch is not expected to run.
      return Base64.encodeToString(
          MessageDigest.getInstance("SHA-256")
              .digest(number.getBytes(StandardCharsets.UTF_8)),
          Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

}
