/*
 * Keeps a run counter and an enabled flag in PREF_SETTINGS. currentRun is the counter while
 * enabled and INACTIVE while paused; callers capture it before starting work and compare it later
 * through isCurrent or runIfCurrent. All mutators and runIfCurrent share the class monitor. While
 * available() returns false, currentRun yields 0, isActive is true, and pause and activate return
 * false without writing.
 */
package cz.garlelia.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tracks whether municipal operation is active. Every pause or clear advances the run counter,
 * so work started under an earlier run is no longer current.
 */
public final class MunicipalActivation {

  public static final String DEVICE_ID = "municipal_device_id";
  private static final String ENABLED = "municipal_activation_enabled";
  private static final String RUN = "municipal_activation_run";
  private static final String RESUMED_AT = "municipal_activation_resumed_at";
  public static final long INACTIVE = -1L;

  /** Number of campaigns begun and not yet ended. */
  private static int activeCampaigns;

  private MunicipalActivation() { }

  /** Municipal deployment support is not available in this build. */
  public static boolean available() {
    return false;
  }

  private static SharedPreferences settings(Context context) {
    return context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
  }

  public static synchronized long currentRun(Context context) {
    if (!available()) { return 0L; }
    SharedPreferences settings = settings(context);
    return settings.getBoolean(ENABLED, true) ? settings.getLong(RUN, 0L) : INACTIVE;
  }

  public static boolean isActive(Context context) {
    return currentRun(context) != INACTIVE;
  }

  public static boolean isCurrent(Context context, long run) {
    return run != INACTIVE && currentRun(context) == run;
  }

  /**
   * Runs {@code action} only while this activation run remains current. The lock is held during
   * the action, so pause and clear cannot intervene.
   */
  public static boolean runIfCurrent(
      Context context,
      long run,
      Runnable action
  ) {
    // This is the same monitor the static synchronized methods use, so pause, activate and clear
    // wait until the action returns.
    synchronized (MunicipalActivation.class) {
      if (!isCurrent(context, run)) { return false; }
      action.run();
      return true;
    }
  }

  /**
   * Only a true return counts a campaign, and each counted one needs exactly one endCampaign so
   * finishingCampaign returns to false.
   */
  static boolean beginCampaign(Context context, long run) {
    synchronized (MunicipalActivation.class) {
      if (!isCurrent(context, run)) { return false; }
      activeCampaigns++;
      return true;
    }
  }

  static synchronized void endCampaign() {
    activeCampaigns--;
  }

  public static synchronized boolean finishingCampaign() {
    return activeCampaigns > 0;
  }

  public static synchronized long inactiveRevision(Context context) {
    return available() && !isActive(context)
        ? settings(context).getLong(RUN, 0L)
        : INACTIVE;
  }

  public static synchronized boolean pause(Context context) {
    SharedPreferences settings = settings(context);
    // Advancing RUN makes every run captured earlier stale, even after activate, which leaves RUN
    // as it is. Example: work runs as run 3; pause stores run 4 and disables; after activate(4)
    // currentRun is 4, so work holding 3 is refused.
    return available() && settings.edit()
        .putLong(RUN, settings.getLong(RUN, 0L) + 1L)
        .putBoolean(ENABLED, false)
        .putBoolean("PREF_SERVICE_RUNNING", false)
        .commit();
  }

  public static synchronized boolean activate(Context context, long pausedRun) {
    // pausedRun must be the value inactiveRevision gave while paused. A later pause or a clear
    // changes RUN or re-enables, so a stale resume is refused.
    if (pausedRun == INACTIVE || inactiveRevision(context) != pausedRun) { return false; }
    return settings(context).edit()
        .putBoolean(ENABLED, true)
        .putLong(RESUMED_AT, System.currentTimeMillis())
        .commit();
  }

  /** Time of the last activation after a pause; calls before it are not replied to. */
  public static long resumedAt(Context context) {
    return available() ? settings(context).getLong(RESUMED_AT, 0L) : 0L;
  }

  public static synchronized void clear(Context context) {
    SharedPreferences settings = settings(context);
    // RUN advances instead of being removed. ENABLED is removed, so it reads as enabled by
    // default. apply writes asynchronously.
    long advanced = settings.getLong(RUN, 0L) + 1L;
    settings.edit()
        .putLong(RUN, advanced)
        .remove(ENABLED)
        .remove(DEVICE_ID)
        .remove(RESUMED_AT)
        .apply();
  }

}
