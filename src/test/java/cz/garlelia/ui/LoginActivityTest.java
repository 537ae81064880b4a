/*
 * Robolectric tests of LoginActivity. Signing up with a key, or with e-mail and password, should
 * store the server, user and device id and open MunicipalActivity. A wrong password should show
 * the server's error as a toast and store no user, and an empty password should be stopped by a
 * field error before any request. Choosing the second language in the spinner should switch the
 * application locales to Czech. The signUp helper fills the form and taps sign-in.
 */
package cz.garlelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import cz.garlelia.Phone;
import cz.garlelia.R;
import cz.garlelia.stub.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Fields are filled in the order server, key, e-mail, password, so passing two values fills
     * only server and key and leaves the rest untouched.
     */
    private static LoginActivity signUp(String... fields) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] ids = {R.id.login_server, R.id.login_key, R.id.login_email, R.id.login_password};
        for (int i = 0; i < fields.length; i++) ((EditText) login.findViewById(ids[i])).setText(fields[i]);
        login.findViewById(R.id.login_sign_in).performClick();
        return login;
    }

    @Test
    public void signUpWithKeyOrAccountStoresServerAndUserAndOpensDashboard() throws Exception {
        Phone.boot();
        GatewayServer server = Phone.server("account key=K51 user=51 number=A valid=2030-01-01",
                "account email=e@x.cz password=pw user=52 number=B valid=2030-01-01");
        SharedPreferences settings = Phone.app().getSharedPreferences("PREF_SETTINGS", 0);
        try {
            // The first way uses only the key (user 51). The second leaves the key empty and uses
            // e-mail and password (user 52), so pass i expects user 51 + i.
            String[][] ways = {{Phone.url(server), "K51"}, {Phone.url(server), "", "e@x.cz", "pw"}};
            for (int i = 0; i < ways.length; i++) {
                LoginActivity login = signUp(ways[i]);
                // Sign-up finishes in the background, and the activity finishing is the sign that
                // it is done.
                Phone.waitFor("sign-up", login::isFinishing, 10000);
                assertEquals(Phone.url(server), settings.getString("PREF_SERVER", null));
                assertEquals(51 + i, settings.getInt("PREF_USER_ID", 0));
                assertEquals(1, settings.getInt("municipal_device_id", 0));
                assertEquals(MunicipalActivity.class.getName(),
                        shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            server.stop();
            // Runs even when an assertion fails, so no stored server or user is left behind.
            settings.edit().clear().commit();
        }
    }

    @Test
    public void wrongPasswordShowsServersErrorAndEmptyFieldAFieldError() throws Exception {
        GatewayServer server = Phone.server("account email=e@x.cz password=pw user=53 number=C valid=2030-01-01");
        try {
            // With the key empty the e-mail and password are sent, here with a wrong password.
            LoginActivity login = signUp(Phone.url(server), "", "e@x.cz", "bad");
            // The server's answer arrives in the background, so the test waits for the first
            // toast.
            Phone.waitFor("the server's answer", () -> ShadowToast.shownToastCount() > 0, 10000);
            assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
            // 0 is getInt's default, meaning no user id was stored.
            assertEquals(0, Phone.app().getSharedPreferences("PREF_SETTINGS", 0).getInt("PREF_USER_ID", 0));

            // An empty password is caught on the form and shows the required-field error.
            login = signUp(Phone.url(server), "", "e@x.cz", "");
            assertEquals(login.getString(R.string.login_field_required),
                    ((EditText) login.findViewById(R.id.login_password)).getError().toString());
            // Lets pending work run first. A log of one request then shows that only the
            // wrong-password attempt reached the server.
            Phone.idle();
            assertEquals(1, server.log().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void choosingCzechSwitchesTheAppLocale() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner language = login.findViewById(R.id.login_language);
        // English is selected at first, and position 1 is expected to be Czech ("cs").
        assertEquals("English", language.getSelectedItem().toString());
        try {
            language.setSelection(1);
            Phone.idle();
            assertEquals("cs", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        } finally {
            // Resets the app locales to an empty list so other tests do not run in Czech.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        }
    }
}
