/*
 * Edits the missed-call follow-up feature: an on/off switch, a Czech-only switch and a list of
 * titled message templates. The templates live in an in-memory draft until Save. The draft starts
 * from the stored templates and survives recreation as an encoded string in the instance state. It
 * is redrawn as one button per template after each add, edit or removal. When the feature is
 * switched on, save checks for templates, call-log access and notification access. If one is
 * missing it launches a permission request or a settings prompt and stops, and a granted
 * permission calls save again from the top.
 */
package cz.garlelia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cz.garlelia.R;
import cz.garlelia.services.CallFollowupSms;
import cz.garlelia.services.MissedCallReplies;

import java.util.ArrayList;
import java.util.List;

public class CallFollowupSettingsActivity extends AppCompatActivity {

	/**
	 * Bundle key under which the encoded draft is kept across recreation.
	 */
	private static final String DRAFT = "draft";

	private SwitchCompat enabled;
	private SwitchCompat czechOnly;
	private LinearLayout templateRows;
	/**
	 * Stays null when onCreate returns early on Android versions before 11; onSaveInstanceState
	 * checks for that.
	 */
	private List<CallFollowupSms.Template> draft;

	/**
	 * Registered as a field initializer, because the Activity Result API requires registration
	 * before the activity starts. A grant reruns save so the remaining checks are evaluated. A
	 * refusal offers the app details settings screen.
	 */
	private final ActivityResultLauncher<String> callAccess =
		registerForActivityResult(new ActivityResultContracts.RequestPermission(),
			allowed -> {
				if (allowed) save();
				else new AlertDialog.Builder(this)
					.setMessage(R.string.missed_call_permission)
					.setPositiveButton(R.string.municipal_phone_settings,
						(dialog, which) -> openAppSettings())
					.setNegativeButton(android.R.string.cancel, null).show();
			});

	/**
	 * Same flow for the notification permission; a refusal leads to the notification settings
	 * prompt.
	 */
	private final ActivityResultLauncher<String> notifications =
		registerForActivityResult(new ActivityResultContracts.RequestPermission(), allowed -> {
			if (allowed) save();
			else explainNotifications();
		});

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.activity_call_followup_settings);
		findViewById(R.id.municipal_service_back).setOnClickListener(view -> finish());
		// Below API 30 only the back button is wired, so no listener that uses the null fields is
		// ever attached.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			findViewById(R.id.followup_form).setVisibility(View.GONE);
			findViewById(R.id.followup_unsupported).setVisibility(View.VISIBLE);
			return;
		}
		final SharedPreferences prefs = CallFollowupSms.settings(this);
		enabled = findViewById(R.id.followup_enabled);
		czechOnly = findViewById(R.id.followup_cz_only);
		templateRows = findViewById(R.id.followup_template_rows);
		enabled.setChecked(prefs.getBoolean("enabled", false));
		// With nothing stored, Czech-only defaults to on and the feature to off.
		czechOnly.setChecked(prefs.getBoolean("cz_only", true));
		// A fresh start copies the stored templates into a mutable list. Recreation decodes the
		// bundle string instead, with "[]" as the fallback text when the key is absent.
		draft = saved == null ? new ArrayList<>(CallFollowupSms.templates(this))
			: CallFollowupSms.decodeTemplates(saved.getString(DRAFT, "[]"));
		findViewById(R.id.followup_add_template).setOnClickListener(view -> editTemplate(-1));
		findViewById(R.id.followup_save).setOnClickListener(view -> save());
		CallFollowupSms.createChannel(this);
		renderTemplates();
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (draft != null) state.putString(DRAFT, CallFollowupSms.encodeTemplates(draft));
	}

	private void renderTemplates() {
		// Rows are rebuilt from scratch each time, so the index each listener captures always
		// matches the current draft position.
		templateRows.removeAllViews();
		findViewById(R.id.followup_empty_templates).setVisibility(
			draft.isEmpty() ? View.VISIBLE : View.GONE);
		for (int i = 0; i < draft.size(); i++) {
			final int index = i;
			final Button row = (Button) getLayoutInflater().inflate(
				R.layout.item_call_followup_template, templateRows, false);
			row.setText(draft.get(i).title);
			row.setOnClickListener(view -> editTemplate(index));
			templateRows.addView(row);
		}
	}

	/**
	 * index -1 creates a new template; a non-negative index edits that draft entry and adds a
	 * Remove button.
	 */
	private void editTemplate(final int index) {
		final View form = getLayoutInflater().inflate(R.layout.dialog_call_followup_template, null);
		final EditText title = form.findViewById(R.id.followup_template_title);
		final EditText message = form.findViewById(R.id.followup_template_message);
		if (index >= 0) {
			CallFollowupSms.Template template = draft.get(index);
			title.setText(template.title);
			message.setText(template.message);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(index >= 0 ? R.string.followup_edit_template : R.string.followup_add_template)
			.setView(form)
			.setPositiveButton(R.string.missed_call_save, null)
			.setNegativeButton(android.R.string.cancel, null);
		// Removal changes only the draft; the stored templates change only when Save succeeds.
		if (index >= 0) builder.setNeutralButton(R.string.followup_remove_template, (dialog, which) -> {
			draft.remove(index);
			renderTemplates();
		});
		final AlertDialog dialog = builder.create();
		// The dialog has to be shown before its positive button exists. Replacing that button's
		// listener keeps the dialog open when validation fails, whereas a builder listener would
		// dismiss it.
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
			final String titleText = title.getText().toString().trim();
			final String messageText = message.getText().toString().trim();
			// If the title is empty it gets the error even when the message is also empty; the
			// message gets the error only when the title is filled.
			if (titleText.isEmpty() || messageText.isEmpty()) {
				(titleText.isEmpty() ? title : message).setError(
					getText(R.string.followup_template_required));
				return;
			}
			final CallFollowupSms.Template template =
				new CallFollowupSms.Template(titleText, messageText);
			if (index < 0) draft.add(template);
			else draft.set(index, template);
			renderTemplates();
			dialog.dismiss();
		});
	}

	private void save() {
		// The checks apply only when enabling, in this order: templates, call-log access, the
		// notification permission request, then whether notifications can be shown. Disabling
		// saves straight away.
		if (enabled.isChecked()) {
			if (draft.isEmpty()) {
				Toast.makeText(this, R.string.followup_empty_templates, Toast.LENGTH_LONG).show();
				return;
			}
			if (!MissedCallReplies.canReadCalls(this)) {
				callAccess.launch(Manifest.permission.READ_CALL_LOG);
				return;
			}
			if (CallFollowupSms.needsNotificationPermission(this)) {
				notifications.launch(Manifest.permission.POST_NOTIFICATIONS);
				return;
			}
			if (!CallFollowupSms.canNotify(this)) {
				explainNotifications();
				return;
			}
		}
		final boolean saved = CallFollowupSms.save(
			this, enabled.isChecked(), czechOnly.isChecked(), draft);
		Toast.makeText(this, saved ? R.string.missed_call_saved
			: R.string.missed_call_save_error, Toast.LENGTH_SHORT).show();
		// On failure the activity stays open, so the draft is not lost.
		if (saved) finish();
	}

	private void openAppSettings() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", getPackageName(), null)));
	}

	/**
	 * Opens this app's notification settings page from the dialog's positive button.
	 */
	private void explainNotifications() {
		new AlertDialog.Builder(this)
			.setMessage(R.string.followup_notification_permission)
			.setPositiveButton(R.string.municipal_phone_settings, (dialog, which) ->
				startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())))
			.setNegativeButton(android.R.string.cancel, null).show();
	}
}
