/*
 * Registers this phone with a gateway server, either with a device key or with an e-mail and
 * password, and picks the app language. onCreate binds the views, fills the language spinner and
 * wires the sign-in button to signIn. signIn validates the fields, chooses one of the two
 * registerDevice calls and sends it asynchronously. An answer that carries a user id stores the
 * server, user id and device id in the PREF_SETTINGS preferences, queues UpdateTokenWorker and
 * opens the dashboard. Every other outcome shows a toast.
 */
package cz.garlelia.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import cz.garlelia.R;
import cz.garlelia.models.Data;
import cz.garlelia.models.JsonResponse;
import cz.garlelia.models.Language;
import cz.garlelia.others.Common;
import cz.garlelia.services.MunicipalActivation;
import cz.garlelia.services.MyWebService;
import cz.garlelia.workers.UpdateTokenWorker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs the phone up with the gateway server, with a device key or with e-mail and password.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * current() only ever returns elements of this list, so the spinner index and the identity
     * comparison in the listener both rely on these two instances.
     */
    private final List<Language> languages = Arrays.asList(
            Language.forDisplayLanguage("English"), Language.forDisplayLanguage("Czech"));
    private EditText server, key, email, password;
    private Spinner language;
    private Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        server = findViewById(R.id.login_server);
        key = findViewById(R.id.login_key);
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        language = findViewById(R.id.login_language);
        signIn = findViewById(R.id.login_sign_in);

        ArrayAdapter<Language> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(adapter);
        // current() never returns a language outside the list, so indexOf cannot give -1 here.
        language.setSelection(languages.indexOf(current()));
        // The initial setSelection also reaches onItemSelected; comparing with current() makes
        // that call, or picking the language already in use, do nothing.
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing another language recreates the screen in it.
                if (languages.get(position) != current()) languages.get(position).setCurrent();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        signIn.setOnClickListener(view -> signIn());
    }

    /** The listed language of the app locale; English when none is set. */
    private Language current() {
        // With no app locale set, get(0) yields null, no entry matches and English is returned.
        // Matching uses only the language code, so a regional variant of a listed language still
        // selects it.
        Locale locale = AppCompatDelegate.getApplicationLocales().get(0);
        for (Language item : languages)
            if (locale != null && item.getLocale().getLanguage().equals(locale.getLanguage()))
                return item;
        return languages.get(0);
    }

    /**
     * Trims the field and marks it with the required error when blank; callers treat an empty
     * result as invalid.
     */
    private String required(EditText field) {
        String value = field.getText().toString().trim();
        if (value.isEmpty()) field.setError(getText(R.string.login_field_required));
        return value;
    }

    private void signIn() {
        // A blank server stops here before the other fields are checked, so only the server field
        // is marked.
        String address = required(server);
        if (address.isEmpty()) return;
        String deviceKey = key.getText().toString().trim();
        // With a device key, e-mail and password are neither checked nor sent. Without one, both
        // are required: a blank key with only an e-mail entered marks the password field and
        // returns.
        String mail = deviceKey.isEmpty() ? required(email) : "";
        String secret = deviceKey.isEmpty() ? required(password) : "";
        if (deviceKey.isEmpty() && (mail.isEmpty() || secret.isEmpty())) return;

        MyWebService webService;
        try {
            // An address the web service builder rejects is shown as a login error on the server
            // field instead of ending the activity.
            webService = Common.getWebService(address);
        } catch (IllegalArgumentException invalidAddress) {
            server.setError(getText(R.string.login_failed));
            return;
        }
        String androidId = Common.getAndroidId(this);
        String sims = Common.getAllSims(this);
        String tag = current().getLocale().toLanguageTag();
        Call<JsonResponse> call = deviceKey.isEmpty()
                ? webService.registerDevice(mail, secret, androidId, Build.MODEL, sims,
                        Build.VERSION.RELEASE, "4.0.11", tag)
                : webService.registerDevice(deviceKey, androidId, Build.MODEL, sims,
                        Build.VERSION.RELEASE, "4.0.11", tag);
        // Prevents a second registration while this one is pending; both callbacks enable the
        // button again.
        signIn.setEnabled(false);
        call.enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                signIn.setEnabled(true);
                JsonResponse body = response.body();
                Data data = body == null ? null : body.getData();
                // Success needs all of these: an HTTP success, a success flag of exactly TRUE, and
                // a user with an id. A server error message, when present and non-empty, replaces
                // the generic failure text.
                if (!response.isSuccessful() || body == null || !Boolean.TRUE.equals(body.getSuccess())
                        || data == null || data.getUser() == null || data.getUser().getID() == null) {
                    String error = body == null || body.getError() == null ? null : body.getError().getMessage();
                    Toast.makeText(LoginActivity.this, TextUtils.isEmpty(error)
                            ? getString(R.string.login_failed) : error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The device id falls back to 0 when the answer has none; these keys are read
                // elsewhere, including PREF_SERVER in MainActivity.cancelSendingMessages.
                getSharedPreferences("PREF_SETTINGS", MODE_PRIVATE).edit()
                        .putString("PREF_SERVER", address)
                        .putInt("PREF_USER_ID", data.getUser().getID())
                        .putInt(MunicipalActivation.DEVICE_ID, data.getDevice() == null
                                || data.getDevice().getID() == null ? 0 : data.getDevice().getID())
                        .apply();
                UpdateTokenWorker.enqueueWork(LoginActivity.this);
                startActivity(new Intent(LoginActivity.this, MainActivity.entryActivity()));
                finish();
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable throwable) {
                signIn.setEnabled(true);
                Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
