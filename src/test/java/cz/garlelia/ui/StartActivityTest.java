/*
 * Robolectric tests of StartActivity. On a first start it should request four permissions and,
 * once all are granted, open LoginActivity. With a server and user already stored it should open
 * MunicipalActivity instead.
 */
package cz.garlelia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import cz.garlelia.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void firstStartAsksForPermissionsThenOpensSignUp() {
        Phone.boot();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Robolectric shows no permission dialog. The request is read back from the activity, and
        // its answer is delivered by hand below.
        var request = shadowOf(start.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Grants the permissions before the callback, so checks made inside it see them granted.
        Phone.grant(request.requestedPermissions);
        start.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWithStoredUserOpensDashboard() {
        Phone.boot();
        Phone.app().getSharedPreferences("PREF_SETTINGS", 0).edit()
                .putString("PREF_SERVER", "http://127.0.0.1:1/").putInt("PREF_USER_ID", 7).commit();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MunicipalActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
