/*
 * Settings screen for SMS health alerts: an on/off switch, the recipient number, and which gateway
 * events (battery, internet, SIM) send an alert. The stored event mask is split into three
 * checkboxes on load and rebuilt by OR-ing the flags on save. A test button validates the number
 * and passes it to MunicipalSmsTest.confirm, which asks before sending.
 */
package cz.garlelia.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cz.garlelia.R;
import cz.garlelia.services.GatewayHealthAlerts;
import cz.garlelia.services.MunicipalSmsLog;

public class GatewayHealthAlertsActivity extends AppCompatActivity {

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_health_alerts);
		findViewById(R.id.municipal_service_back).setOnClickListener(view -> finish());

		final SharedPreferences prefs = GatewayHealthAlerts.settings(this);
		final SwitchCompat enabled = findViewById(R.id.health_alerts_enabled);
		final EditText recipient = findViewById(R.id.health_alerts_recipient);
		final CheckBox battery = findViewById(R.id.health_alerts_battery);
		final CheckBox internet = findViewById(R.id.health_alerts_internet);
		final CheckBox sim = findViewById(R.id.health_alerts_sim);
		// Event bit mask: 1 = battery, 2 = internet, 4 = SIM
		final int events = prefs.getInt(GatewayHealthAlerts.EVENTS, GatewayHealthAlerts.ALL_EVENTS);
		enabled.setChecked(prefs.getBoolean(GatewayHealthAlerts.ENABLED, false));
		recipient.setText(prefs.getString(GatewayHealthAlerts.RECIPIENT, ""));
		// A box is checked when its flag bit is set in the stored mask; with nothing stored,
		// ALL_EVENTS is used as the mask.
		battery.setChecked((events & GatewayHealthAlerts.LOW_BATTERY) != 0);
		internet.setChecked((events & GatewayHealthAlerts.NO_INTERNET) != 0);
		sim.setChecked((events & GatewayHealthAlerts.SIM_OUT) != 0);

		findViewById(R.id.health_alerts_test).setOnClickListener(view -> {
			// validRecipient gives null for input it rejects. Otherwise its returned value, not
			// the raw text, becomes the test target.
			final String target = GatewayHealthAlerts.validRecipient(
				recipient.getText().toString().trim());
			if (target == null) {
				recipient.setError(getText(R.string.health_alerts_invalid_number));
				return;
			}
			MunicipalSmsTest.confirm(this, target, getString(R.string.sms_test_alert_text),
				MunicipalSmsLog.Kind.TEST_ALERT);
		});

		findViewById(R.id.health_alerts_save).setOnClickListener(view -> {
			final String raw = recipient.getText().toString().trim();
			final String target = GatewayHealthAlerts.validRecipient(raw);
			// An invalid number blocks saving only while alerts are enabled.
			if (enabled.isChecked() && target == null) {
				recipient.setError(getText(R.string.health_alerts_invalid_number));
				return;
			}
			// With battery and SIM checked and internet unchecked, the mask is LOW_BATTERY |
			// SIM_OUT.
			final int selected = (battery.isChecked() ? GatewayHealthAlerts.LOW_BATTERY : 0)
				| (internet.isChecked() ? GatewayHealthAlerts.NO_INTERNET : 0)
				| (sim.isChecked() ? GatewayHealthAlerts.SIM_OUT : 0);
			// Enabling with no event selected is rejected; a disabled rule may be saved with an
			// empty mask.
			if (enabled.isChecked() && selected == 0) {
				Toast.makeText(this, R.string.health_alerts_choose_event, Toast.LENGTH_LONG).show();
				return;
			}
			final boolean saved = GatewayHealthAlerts.save(this, enabled.isChecked(),
				target == null ? raw : target, selected);
			Toast.makeText(this, saved ? R.string.missed_call_saved
				: R.string.missed_call_save_error, Toast.LENGTH_SHORT).show();
			if (saved) finish();
		});
	}
}
