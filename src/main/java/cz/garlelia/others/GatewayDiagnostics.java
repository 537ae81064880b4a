/*
 * Static checks on whether the device can act as a message gateway: background and
 * battery-optimization status, permissions, active SIMs and their service state, network
 * reachability and battery level. The checks fall back to neutral values (UNKNOWN, false, an empty
 * list or -1) when a system service, permission or API level is missing. testSubscription combines
 * canSendSms, activeSims and serviceState to pick the SIM to test with.
 */
package cz.garlelia.others;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;

public final class GatewayDiagnostics {
    private GatewayDiagnostics() { }

    /**
     * A background restriction (API 28 and up) takes precedence; otherwise the answer depends on
     * whether the app is exempt from battery optimization.
     */
    public static BackgroundAccess backgroundAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);

            if (activityManager == null)
                return BackgroundAccess.UNKNOWN;

            if (activityManager.isBackgroundRestricted())
                return BackgroundAccess.RESTRICTED;
        }

        PowerManager powerManager = context.getSystemService(PowerManager.class);

        if (powerManager == null)
            return BackgroundAccess.UNKNOWN;

        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                ? BackgroundAccess.ALLOWED
                : BackgroundAccess.OPTIMIZED;
    }

    /**
     * READ_PHONE_STATE is required as well, because activeSims and serviceState return nothing
     * useful without it.
     */
    public static boolean canSendSms(Context context) {
        return context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                && canReadPhoneState(context);
    }

    public static boolean canReadPhoneState(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does not return null: a missing permission, service or list, or a SecurityException, each
     * yields an empty list.
     */
    public static List<SubscriptionInfo> activeSims(Context context) {
        if (!canReadPhoneState(context))
            return Collections.emptyList();

        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);

        try {
            List<SubscriptionInfo> subscriptions = subscriptionManager == null
                    ? null
                    : subscriptionManager.getActiveSubscriptionInfoList();

            return subscriptions == null ? Collections.emptyList() : subscriptions;
        } catch (SecurityException exception) {
            return Collections.emptyList();
        }
    }

    public static boolean isOnline(Context context) {
        return hasNetworkCapability(context, NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean hasValidatedInternet(Context context) {
        return hasNetworkCapability(context, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Looks only at the currently active network; a missing manager, network or capability set
     * means false. INTERNET says the network claims internet access, VALIDATED that the system has
     * confirmed it works.
     */
    private static boolean hasNetworkCapability(Context context, int capability) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        Network network = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null
                ? null
                : connectivityManager.getNetworkCapabilities(network);

        return capabilities != null && capabilities.hasCapability(capability);
    }

    public static Battery battery(Context context) {
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent without subscribing to updates.
        Intent intent = context.registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );

        if (intent == null)
            return new Battery(-1, BatteryManager.BATTERY_STATUS_UNKNOWN);

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Integer percentage, e.g. level 45 on scale 200 gives 4500 / 200 = 22; a missing level or
        // a nonpositive scale gives -1.
        int percent = level < 0 || scale <= 0 ? -1 : (level * 100) / scale;

        return new Battery(
                percent,
                intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        );
    }

    /**
     * Returns a ServiceState state constant, or -1 when the API level is below 26, the permission
     * or service is missing, no state is available, or the call throws.
     */
    public static int serviceState(Context context, int subscriptionId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !canReadPhoneState(context))
            return -1;

        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);

        if (telephonyManager == null)
            return -1;

        try {
            TelephonyManager subscriptionTelephony = telephonyManager.createForSubscriptionId(subscriptionId);
            // From API 33 the state is requested without any location data.
            ServiceState serviceState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? subscriptionTelephony.getServiceState(TelephonyManager.INCLUDE_LOCATION_DATA_NONE)
                    : subscriptionTelephony.getServiceState();

            return serviceState == null ? -1 : serviceState.getState();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Prefers the first SIM that is in service; otherwise the last SIM whose state could not be
     * read, and SIMs known to be out of service are skipped. E.g. SIM A unreadable and SIM B out
     * of service gives A; -1 means no candidate or no SMS permission.
     */
    public static int testSubscription(Context context) {
        if (!canSendSms(context))
            return -1;

        int selectedSubscriptionId = -1;

        for (SubscriptionInfo subscription : activeSims(context)) {
            int subscriptionId = subscription.getSubscriptionId();
            int serviceState = serviceState(context, subscriptionId);

            if (serviceState == ServiceState.STATE_IN_SERVICE)
                return subscriptionId;

            if (serviceState == -1)
                selectedSubscriptionId = subscriptionId;
        }

        return selectedSubscriptionId;
    }

    public enum BackgroundAccess {
        ALLOWED,
        RESTRICTED,
        OPTIMIZED,
        UNKNOWN
    }

    /**
     * Battery snapshot: percent is -1 when unknown, and status is a BatteryManager status
     * constant.
     */
    public static final class Battery {
        public final int percent;
        public final int status;

        Battery(int percent, int status) {
            this.percent = percent;
            this.status = status;
        }

        public boolean chargingOrFull() {
            return status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
        }
    }
}
