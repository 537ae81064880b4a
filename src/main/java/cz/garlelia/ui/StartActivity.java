/*
 * Entry screen that decides where the app starts. A stored nonzero PREF_USER_ID skips straight to
 * init; otherwise, on first creation only, it requests the missing SMS, phone and notification
 * permissions and proceeds to init whatever the user grants. init opens the main entry activity or
 * LoginActivity and finishes this screen. A second flow is built from start, the required and
 * optional permission lists, request code 0, the battery-optimization prompt and the app-settings
 * launcher: denied required permissions lead to a dialog that either opens app settings, which
 * returns to start, or exits the task.
 */
package cz.garlelia.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cz.garlelia.R;
import cz.garlelia.others.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class StartActivity extends AppCompatActivity {
    /**
     * Returns from the battery-optimization exemption screen; it is set only by initLauncher.
     */
    ActivityResultLauncher<Intent> batteryOptimizationDialog;
    ActivityResultLauncher<Intent> appSettingsDialog;
    SharedPreferences mSharedPreferences;
    /**
     * Wrapped in an ArrayList because initPermissions appends to it; Arrays.asList alone would
     * have a fixed size.
     */
    private static final List<String> REQUIRED_PERMISSIONS = new ArrayList<>(Arrays.asList(Manifest.permission.SEND_SMS,
                                                                                            Manifest.permission.RECEIVE_SMS,
                                                                                            Manifest.permission.RECEIVE_MMS,
                                                                                            Manifest.permission.READ_SMS,
                                                                                            Manifest.permission.READ_PHONE_STATE));
    private static final List<String> OPTIONAL_PERMISSIONS = new ArrayList<>();
    /**
     * Separates the first-run request, which always continues, from request code 0 used by start,
     * whose results are checked.
     */
    private static final int REQUEST_MUNICIPAL_PERMISSIONS = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = getSharedPreferences("PREF_SETTINGS", MODE_PRIVATE);
        setContentView(R.layout.activity_start);
        // A stored nonzero user id means a logged-in user; 0 is the default when none is stored.
        if (mSharedPreferences.getInt("PREF_USER_ID", 0) != 0) {
            init();
        } else if (savedInstanceState == null) {
            requestMunicipalPermissions();
        }
    }

    /**
     * Builds the candidate list for this SDK and drops those already granted; e.g. on API 33 with
     * only SEND_SMS granted, it requests READ_PHONE_STATE, READ_PHONE_NUMBERS and
     * POST_NOTIFICATIONS.
     */
    private void requestMunicipalPermissions() {
        List<String> missing = new ArrayList<>();
        missing.add(Manifest.permission.SEND_SMS);
        missing.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            missing.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        missing.removeIf(permission -> ActivityCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) init();
        else requestPermissions(missing.toArray(new String[0]), REQUEST_MUNICIPAL_PERMISSIONS);
    }

    private void initPermissions() {
        // READ_PHONE_NUMBERS exists from API 26 and is required; POST_NOTIFICATIONS from API 33
        // and WRITE_EXTERNAL_STORAGE below API 29 are optional.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            REQUIRED_PERMISSIONS.add(Manifest.permission.READ_PHONE_NUMBERS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            OPTIONAL_PERMISSIONS.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            OPTIONAL_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void initLauncher() {
        // Launchers must be registered before the activity is started; this callback rechecks the
        // exemption and closes the task if the user still refused it.
        batteryOptimizationDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean ignoring = pm.isIgnoringBatteryOptimizations(getPackageName());
            if (ignoring){
                init();
            } else {
                finishAndRemoveTask();
            }
        });

        // After the user returns from app settings, start rechecks every permission from the
        // beginning.
        appSettingsDialog = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            start();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The initial request continues regardless of what was granted
        if (requestCode == REQUEST_MUNICIPAL_PERMISSIONS) {
            init();
            return;
        }
        // An empty result array, as when the request is interrupted, counts as failure; optional
        // permissions are ignored, so a denied POST_NOTIFICATIONS with everything else granted
        // still succeeds.
        boolean success = grantResults.length > 0;
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
            if (!OPTIONAL_PERMISSIONS.contains(permission)) {
                success = success && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (success){
            // When this returns false the exemption screen has been launched, and init runs from
            // its callback instead.
            if (isIgnoringBatteryOptimizations()) {
                init();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_permissions_denied_title)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        appSettingsDialog.launch(intent);
                    })
                    .setNegativeButton(R.string.button_exit, (dialog, which) -> finishAndRemoveTask())
                    .setCancelable(false);
            // API 35 and later get a different explanation message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                builder.setMessage(R.string.dialog_permissions_denied_android_15_message);
            } else {
                builder.setMessage(R.string.dialog_permissions_denied_message);
            }
            builder.show();
        }
    }

    private boolean isIgnoringBatteryOptimizations(){
        // MIUI devices skip the exemption request and continue at once.
        if (Common.isRunningMIUI(this)) return true;
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName))
            return true;
        else {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            try {
                batteryOptimizationDialog.launch(intent);
                // false tells callers to wait for the launcher callback instead of continuing.
                return false;
            }
            catch (android.content.ActivityNotFoundException e)
            {
                // Devices without this settings screen are not blocked; the flow continues as if
                // exempt.
                return true;
            }

        }
    }

    private void start(){
        // If any permission is missing, the whole combined list is requested again, including ones
        // already granted.
        List<String> allPermissions = Stream.concat(REQUIRED_PERMISSIONS.stream(), OPTIONAL_PERMISSIONS.stream()).toList();
        for (String permission: allPermissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(allPermissions.toArray(new String[0]), 0);
                    return;
                }
        }
        if (!isIgnoringBatteryOptimizations()) return;
        init();
    }

    private void init(){
        Intent intent;
        // The user id is checked again because init is reached from several paths, including the
        // first-run flow where none may be stored yet.
        if (mSharedPreferences.getInt("PREF_USER_ID", 0) != 0) {
            intent = new Intent(getApplicationContext(), MainActivity.entryActivity());
        }
        else {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

}
