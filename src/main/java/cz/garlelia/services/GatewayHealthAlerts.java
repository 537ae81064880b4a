/*
 * Watches a gateway phone for low battery, lost validated internet and SIM service loss, and texts
 * one configured recipient when a condition newly appears. check() samples the device into a
 * detected bitmask and a recovered bitmask, and sendIfNeeded() removes events already alerted and
 * sends at most one SMS covering the rest. SentResult receives the send outcome and, on radio-off
 * or no-service errors, clears those events' sent bits so they can be alerted again after the
 * retry delay. Settings, a random revision, the sent mask, attempt id and retry time share one
 * private SharedPreferences file, and the methods that change it lock the class object.
 */
package cz.garlelia.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;

import cz.garlelia.R;
import cz.garlelia.others.GatewayDiagnostics;

import java.text.Normalizer;
import java.util.UUID;

public final class GatewayHealthAlerts {
    public static final String ENABLED = "enabled";
    public static final String EVENTS = "events";
    public static final String RECIPIENT = "recipient";
    /**
     * Event bit flags; ALL_EVENTS is 7.
     */
    public static final int LOW_BATTERY = 1;
    public static final int NO_INTERNET = 1 << 1;
    public static final int SIM_OUT = 1 << 2;
    public static final int ALL_EVENTS = LOW_BATTERY | NO_INTERNET | SIM_OUT;
    private static final String PREFERENCES = "municipal_health_alerts";
    private static final String REVISION = "revision", SENT = "sent";
    private static final String ATTEMPT = "attempt", RETRY_AFTER = "retry_after";
    private static final String EXTRA_EVENTS = "events";
    private static final int SENT_RESULT_REQUEST = 637;
    /**
     * Two minutes of continuous outage before alerting, and five minutes between send attempts.
     */
    private static final long OUTAGE_TIME_MS = 2 * 60_000L, RETRY_DELAY_MS = 5 * 60_000L;

    private final Context context;
    /**
     * Elapsed-realtime start of the current outage, or -1 when none is being timed; kept only in
     * this instance, so timing survives between check() calls only on the same object.
     */
    private long internetDownAt = -1, simDownAt = -1;

    public GatewayHealthAlerts(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String validRecipient(String recipient) {
        return MissedCallReplies.eligibleNumber(recipient, false);
    }

    /**
     * Returns true without writing when nothing changed; otherwise a new revision makes SentResult
     * ignore earlier sends, and clearing the sent mask lets every event alert again.
     */
    public static boolean save(Context context, boolean enabled, String recipient, int events) {
        synchronized (GatewayHealthAlerts.class) {
            SharedPreferences preferences = settings(context);
            // Unchanged settings keep their revision, so pending results still match.
            if (preferences.getBoolean(ENABLED, false) == enabled
                    && preferences.getInt(EVENTS, ALL_EVENTS) == events
                    && preferences.getString(RECIPIENT, "").equals(recipient)) return true;
            return preferences.edit().putBoolean(ENABLED, enabled).putString(RECIPIENT, recipient)
                    .putInt(EVENTS, events).putString(REVISION, UUID.randomUUID().toString())
                    .remove(SENT).remove(RETRY_AFTER).remove(ATTEMPT).commit();
        }
    }

    public static synchronized void clear(Context context) {
        settings(context).edit().clear().commit();
    }

    public void check() {
        long run = MunicipalActivation.currentRun(context);
        SharedPreferences settings = settings(context);
        String revision = settings.getString(REVISION, "");
        // Resetting both timers means an outage is timed from scratch once alerts are enabled
        // again.
        if (run == -1L || !settings.getBoolean(ENABLED, false)
                || !GatewayDiagnostics.canSendSms(context)) {
            internetDownAt = simDownAt = -1;
            return;
        }
        int enabledEvents = settings.getInt(EVENTS, ALL_EVENTS);
        GatewayDiagnostics.Battery battery = GatewayDiagnostics.battery(context);
        int detected = 0, recovered = 0;
        // A negative percent means an unknown reading and never alerts; for example 19% while
        // discharging is detected.
        if (battery.percent >= 0 && battery.percent < 20 && !battery.chargingOrFull()) detected |= LOW_BATTERY;
        // Recovery needs a higher level than the alert, so the alert does not flap.
        if (battery.chargingOrFull() || battery.percent >= 25) recovered |= LOW_BATTERY;

        long now = SystemClock.elapsedRealtime();
        if (GatewayDiagnostics.hasValidatedInternet(context)) {
            internetDownAt = -1;
            recovered |= NO_INTERNET;
        } else {
            if (internetDownAt < 0) internetDownAt = now;
            // The first failing check at time t stores t; the alert is raised only by a check at t
            // plus 120000 ms or later.
            if (now - internetDownAt >= OUTAGE_TIME_MS) detected |= NO_INTERNET;
        }

        boolean anySimDown = false, anySimUnknown = false;
        int activeSim = -1, unknownSim = -1;
        for (SubscriptionInfo sim : GatewayDiagnostics.activeSims(context)) {
            int subscriptionId = sim.getSubscriptionId();
            int state = GatewayDiagnostics.serviceState(context, subscriptionId);
            // With several SIMs in service the last one listed is used for sending.
            if (state == ServiceState.STATE_IN_SERVICE) activeSim = subscriptionId;
            else if (state == -1) {
                anySimUnknown = true;
                unknownSim = subscriptionId;
            } else anySimDown = true;
        }
        // One SIM out of service counts as an outage even when another SIM still works.
        if (anySimDown) {
            if (simDownAt < 0) simDownAt = now;
            if (now - simDownAt >= OUTAGE_TIME_MS) detected |= SIM_OUT;
        } else {
            simDownAt = -1;
            // An unknown SIM state neither confirms recovery nor raises an alert.
            if (activeSim >= 0 && !anySimUnknown) recovered |= SIM_OUT;
        }

        // Only detection is masked by the enabled events; sending uses an in-service SIM, else an
        // unknown one, and -1 skips sending.
        sendIfNeeded(settings, revision, detected & enabledEvents, recovered, activeSim >= 0
                ? activeSim : unknownSim, battery.percent, run);
    }

    private void sendIfNeeded(SharedPreferences settings, String revision, int detected, int recovered,
            int subscriptionId, int batteryPercent, long run) {
        synchronized (GatewayHealthAlerts.class) {
            // Settings may have been saved since check() read the revision, so a changed revision
            // drops this round.
            if (!MunicipalActivation.isCurrent(context, run)
                    || Thread.currentThread().isInterrupted()
                    || !revision.equals(settings.getString(REVISION, ""))) return;
            int originalSent = settings.getInt(SENT, 0);
            // With sent 5 and recovered 1, sent becomes 4; with detected 6, pending is 2, so only
            // the internet line is texted.
            int sent = originalSent & ~recovered;
            int pending = detected & ~sent;
            long now = System.currentTimeMillis();
            if (pending == 0 || subscriptionId < 0 || now < settings.getLong(RETRY_AFTER, 0)) {
                // Recovered bits are written back even when nothing is sent, so a recovered event
                // can alert again later.
                if (originalSent != sent) settings.edit().putInt(SENT, sent).apply();
                return;
            }
            String text = alertText(context, pending, batteryPercent);
            String attempt = UUID.randomUUID().toString();
            // Events are marked sent and the retry window set before sending; if this commit fails
            // nothing is sent.
            if (!settings.edit().putInt(SENT, sent | pending).putString(ATTEMPT, attempt)
                    .putLong(RETRY_AFTER, now + RETRY_DELAY_MS).commit()) return;
            String activity = MunicipalSmsLog.begin(context, MunicipalSmsLog.Kind.ALERT, subscriptionId, 1);
            Intent result = new Intent(context, SentResult.class)
                    .putExtra("smsActivity", activity)
                    .putExtra(ATTEMPT, attempt)
                    .putExtra(REVISION, revision)
                    .putExtra(EXTRA_EVENTS, pending);
            // Same request code and target each time, so FLAG_UPDATE_CURRENT gives this attempt's
            // extras to one shared PendingIntent.
            PendingIntent sentResult = PendingIntent.getBroadcast(context, SENT_RESULT_REQUEST, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                SmsManager sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? context.getSystemService(SmsManager.class).createForSubscriptionId(subscriptionId)
                        : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                // If runIfCurrent returns false, the log entry is closed as failed and the sent
                // bits, attempt and retry window are rolled back.
                if (!MunicipalActivation.runIfCurrent(context, run, () ->
                        sms.sendTextMessage(settings.getString(RECIPIENT, ""), null, text, sentResult, null))) {
                    MunicipalSmsLog.result(context, activity, false);
                    settings.edit().putInt(SENT, sent).remove(ATTEMPT).remove(RETRY_AFTER).apply();
                }
            } catch (RuntimeException ignored) {
                MunicipalSmsLog.result(context, activity, false);
                settings.edit().putInt(SENT, sent).apply();
            }
        }
    }

    /**
     * Events LOW_BATTERY and SIM_OUT give the prefix, the battery text with its percent, the SIM
     * text and the closing check text, separated by spaces.
     */
    static String alertText(Context context, int events, int batteryPercent) {
        StringBuilder text = new StringBuilder("GarleLia: ");
        if ((events & LOW_BATTERY) != 0)
            text.append(context.getString(R.string.health_sms_battery, batteryPercent)).append(' ');
        if ((events & NO_INTERNET) != 0)
            text.append(context.getString(R.string.health_sms_internet)).append(' ');
        if ((events & SIM_OUT) != 0)
            text.append(context.getString(R.string.health_sms_sim)).append(' ');
        text.append(context.getString(R.string.health_sms_check));
        // NFD splits accented letters into base letter plus combining marks, and removing the
        // marks turns "é" into "e".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    public static final class SentResult extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The outcome is logged before the revision check, so stale results are logged too.
            MunicipalSmsLog.result(context, intent.getStringExtra("smsActivity"),
                    getResultCode() == Activity.RESULT_OK);
            synchronized (GatewayHealthAlerts.class) {
                SharedPreferences settings = settings(context);
                if (!settings.getString(REVISION, "").equals(intent.getStringExtra(REVISION))
                        || !settings.getString(ATTEMPT, "").equals(intent.getStringExtra(ATTEMPT))) return;
                SharedPreferences.Editor edit = settings.edit().remove(ATTEMPT);
                // Radio-off and no-service clear the events' sent bits but keep RETRY_AFTER, so
                // they are resent after the delay; any other result ends the retry window.
                if (getResultCode() == SmsManager.RESULT_ERROR_RADIO_OFF
                        || getResultCode() == SmsManager.RESULT_ERROR_NO_SERVICE) {
                    edit.putInt(SENT, settings.getInt(SENT, 0) & ~intent.getIntExtra(EXTRA_EVENTS, 0));
                } else edit.remove(RETRY_AFTER);
                edit.apply();
            }
        }
    }
}
