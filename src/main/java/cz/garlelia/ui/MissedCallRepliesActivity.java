/*
 * Configures automatic SMS replies to missed calls: enable switch, SIM choice, message text,
 * all-day or a time window, Czech mobiles only or all mobiles, and a reply-limit switch. The
 * window start and end are kept as minutes since midnight in fields and preserved in the instance
 * state. They are edited through a TimePickerDialog and shown in the device's time format.
 * saveRule validates only when enabling. If call-log access is missing it explains and requests
 * it, and otherwise it passes everything to MissedCallReplies.save. Below Android 11 the form is
 * hidden.
 */
package cz.garlelia.ui;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cz.garlelia.R;
import cz.garlelia.others.GatewayDiagnostics;
import cz.garlelia.services.MissedCallReplies;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MissedCallRepliesActivity extends AppCompatActivity {

	private SwitchCompat enabled;
	private SwitchCompat allDay;
	private SwitchCompat limitReplies;
	private Spinner sim;
	private EditText message;
	private RadioGroup destinations;
	private Button startTime;
	private Button endTime;
	private View schedule;
	/**
	 * Active SIMs in spinner order, offset by one because spinner position 0 is a prompt.
	 */
	private List<SubscriptionInfo> subscriptions;
	/**
	 * Minutes since midnight, e.g. 08:00 is 8 * 60 = 480; end uses the same unit.
	 */
	private int start;
	private int end;

	/**
	 * A grant reruns saveRule, so all validation runs again; a refusal offers the app details
	 * settings screen.
	 */
	private final ActivityResultLauncher<String> callPermission =
		registerForActivityResult(new ActivityResultContracts.RequestPermission(), allowed -> {
			if (allowed) saveRule();
			else new AlertDialog.Builder(this)
				.setMessage(R.string.missed_call_permission)
				.setPositiveButton(R.string.municipal_phone_settings, (dialog, which) ->
					startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", getPackageName(), null))))
				.setNegativeButton(android.R.string.cancel, null).show();
		});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_missed_call_replies);
		findViewById(R.id.municipal_service_back).setOnClickListener(view -> finish());
		final View form = findViewById(R.id.missed_call_form);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			form.setVisibility(View.GONE);
			findViewById(R.id.missed_call_unsupported).setVisibility(View.VISIBLE);
			return;
		}

		final SharedPreferences prefs = MissedCallReplies.settings(this);
		enabled = findViewById(R.id.missed_call_enabled);
		allDay = findViewById(R.id.missed_call_all_day);
		limitReplies = findViewById(R.id.missed_call_limit_replies);
		sim = findViewById(R.id.missed_call_sim);
		message = findViewById(R.id.missed_call_message);
		destinations = findViewById(R.id.missed_call_destinations);
		startTime = findViewById(R.id.missed_call_start);
		endTime = findViewById(R.id.missed_call_end);
		schedule = findViewById(R.id.missed_call_schedule);
		// Values from the instance state win over the stored ones, so unsaved picker changes
		// survive recreation. The defaults are 480 (08:00) and 1020 (17:00).
		start = savedInstanceState == null ? prefs.getInt(MissedCallReplies.START, 8 * 60) : savedInstanceState.getInt("start");
		end = savedInstanceState == null ? prefs.getInt(MissedCallReplies.END, 17 * 60) : savedInstanceState.getInt("end");
		enabled.setChecked(prefs.getBoolean(MissedCallReplies.ENABLED, false));
		allDay.setChecked(prefs.getBoolean(MissedCallReplies.ALL_DAY, true));
		limitReplies.setChecked(prefs.getBoolean(MissedCallReplies.LIMIT_REPLIES, true));
		message.setText(prefs.getString(MissedCallReplies.MESSAGE, getString(R.string.missed_call_default_message)));
		destinations.check(prefs.getBoolean(MissedCallReplies.CZ_ONLY, true)
			? R.id.missed_call_czech_mobiles : R.id.missed_call_all_mobiles);
		// -1 is passed when no SIM is stored.
		loadSims(prefs.getInt(MissedCallReplies.SUBSCRIPTION, -1));

		allDay.setOnCheckedChangeListener((button, checked) -> renderSchedule());
		startTime.setOnClickListener(view -> pickTime(true));
		endTime.setOnClickListener(view -> pickTime(false));
		findViewById(R.id.missed_call_save).setOnClickListener(view -> saveRule());
		renderSchedule();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("start", start);
		state.putInt("end", end);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// schedule is null when onCreate returned early, so nothing is rendered in that case.
		if (schedule != null) renderSchedule();
	}

	private void loadSims(int selected) {
		subscriptions = GatewayDiagnostics.activeSims(this);
		final List<String> labels = new ArrayList<>();
		int selectedIndex = 0;
		// The first label is a prompt, or a no-SIM notice when the list is empty.
		labels.add(getString(subscriptions.isEmpty()
			? R.string.municipal_sim_missing : R.string.missed_call_choose_sim));
		for (SubscriptionInfo info : subscriptions) {
			// The zero-based slot index is shown plus one, so slot 0 appears as 1.
			labels.add(getString(R.string.municipal_sim_name, info.getSimSlotIndex() + 1,
				info.getDisplayName()));
			// labels.size() - 1 is the position of the label just added; a match on the second SIM
			// gives position 2.
			if (info.getSubscriptionId() == selected) selectedIndex = labels.size() - 1;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
			android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sim.setAdapter(adapter);
		// With no match selectedIndex stays 0, leaving the prompt selected.
		sim.setSelection(selectedIndex);
	}

	private void pickTime(final boolean isStart) {
		final int selected = isStart ? start : end;
		// The picker opens at selected / 60 hours and selected % 60 minutes; choosing 17:30 stores
		// 17 * 60 + 30 = 1050.
		new TimePickerDialog(this, (view, hour, minute) -> {
			if (isStart) start = hour * 60 + minute;
			else end = hour * 60 + minute;
			renderSchedule();
		}, selected / 60, selected % 60, DateFormat.is24HourFormat(this)).show();
	}

	private void renderSchedule() {
		schedule.setVisibility(allDay.isChecked() ? View.GONE : View.VISIBLE);
		startTime.setText(getString(R.string.missed_call_from, displayTime(start)));
		endTime.setText(getString(R.string.missed_call_to, displayTime(end)));
	}

	/**
	 * Sets only the hour and minute on the current date, since only the time part is formatted,
	 * e.g. 1050 becomes 17:30 or 5:30 PM depending on the device's format.
	 */
	private String displayTime(int minutes) {
		final Calendar clock = Calendar.getInstance();
		clock.set(Calendar.HOUR_OF_DAY, minutes / 60);
		clock.set(Calendar.MINUTE, minutes % 60);
		return DateFormat.getTimeFormat(this).format(clock.getTime());
	}

	private void saveRule() {
		final boolean activate = enabled.isChecked();
		final boolean enteredAllDay = allDay.isChecked();
		final String messageText = message.getText().toString().trim();
		final int position = sim.getSelectedItemPosition();
		// The prompt at position 0 maps to -1; position p maps to the SIM at p - 1.
		final int subscription = position > 0
			? subscriptions.get(position - 1).getSubscriptionId() : -1;
		// When the rule is off, nothing is checked and an unset SIM or empty message is saved
		// as-is.
		if (activate) {
			if (subscription < 0) {
				Toast.makeText(this, R.string.missed_call_choose_sim, Toast.LENGTH_LONG).show();
				return;
			}
			if (messageText.isEmpty()) {
				message.setError(getText(R.string.missed_call_enter_message));
				return;
			}
			// Equal times are rejected only when a window is used; a start later than the end is
			// not rejected here.
			if (!enteredAllDay && start == end) {
				Toast.makeText(this, R.string.missed_call_same_times, Toast.LENGTH_LONG).show();
				return;
			}
			// An explanation dialog comes first; its button launches the system request, whose
			// grant returns to saveRule.
			if (!MissedCallReplies.canReadCalls(this)) {
				new AlertDialog.Builder(this)
					.setMessage(R.string.missed_call_permission_request)
					.setPositiveButton(R.string.missed_call_allow, (dialog, which) ->
						callPermission.launch(Manifest.permission.READ_CALL_LOG))
					.setNegativeButton(android.R.string.cancel, null).show();
				return;
			}
		}
		// Czech-only is true unless the all-mobiles radio is the checked one.
		final boolean saved = MissedCallReplies.save(this, activate, subscription, messageText,
			enteredAllDay, start, end,
			destinations.getCheckedRadioButtonId() != R.id.missed_call_all_mobiles,
			limitReplies.isChecked());
		Toast.makeText(this, saved ? R.string.missed_call_saved
			: R.string.missed_call_save_error, Toast.LENGTH_SHORT).show();
		// The screen stays open when saving fails so the entries can be retried.
		if (saved) finish();
	}
}
