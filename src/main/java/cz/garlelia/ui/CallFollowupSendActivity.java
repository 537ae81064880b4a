/*
 * Lets the user pick one stored follow-up SMS text and send it to the caller of the missed call
 * whose id arrives in the launching intent. onCreate asks CallFollowupSms for the recipient and
 * the template list, and closes with a toast if either is missing. Otherwise it fills a spinner
 * whose first entry is a prompt, so spinner position n maps to template n-1. Both Send and Skip
 * hand the call id back to CallFollowupSms and then finish the activity.
 */
package cz.garlelia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.garlelia.R;
import cz.garlelia.services.CallFollowupSms;

import java.util.ArrayList;
import java.util.List;

public class CallFollowupSendActivity extends AppCompatActivity {

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// -1 is the fallback when the intent carries no id; it is passed unchanged to every
		// CallFollowupSms call below.
		final long missedCallId = getIntent().getLongExtra(CallFollowupSms.EXTRA_CALL_ID, -1);
		final CallFollowupSms.Recipient recipient =
			CallFollowupSms.recipient(this, missedCallId);
		final List<CallFollowupSms.Template> templates =
			CallFollowupSms.templates(this);
		// The screen is only built with a non-null recipient and at least one template, so the
		// listeners below rely on both.
		if (recipient == null || templates.isEmpty()) {
			Toast.makeText(this, R.string.followup_offer_unavailable, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.activity_call_followup_send);
		final TextView destination = findViewById(R.id.followup_recipient);
		destination.setText(getString(R.string.followup_recipient, recipient.number));
		final TextView preview = findViewById(R.id.followup_message_preview);
		final Spinner selector = findViewById(R.id.followup_select_template);
		final Button send = findViewById(R.id.followup_send);
		final ArrayList<String> labels = new ArrayList<>();
		// Position 0 is this prompt, not a template: for templates [A, B] the labels are [prompt,
		// A, B], and position 2 maps to templates.get(1).
		labels.add(getString(R.string.followup_select_template));
		for (final CallFollowupSms.Template template : templates) labels.add(template.title);
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(
			this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selector.setAdapter(adapter);
		selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view,
												int pos, long id) {
				// Send stays disabled and the preview stays empty while the prompt is selected.
				send.setEnabled(pos > 0);
				preview.setText(pos > 0 ? templates.get(pos - 1).message : "");
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {
				send.setEnabled(false);
				preview.setText("");
			}
		});
		send.setOnClickListener(view -> {
			final int pos = selector.getSelectedItemPosition();
			// Repeats the prompt check so a click at position 0 sends nothing.
			if (pos <= 0) return;
			// Disabled before sending so the button cannot start a second send; the activity
			// finishes right after either outcome.
			send.setEnabled(false);
			final boolean accepted = CallFollowupSms.send(
				this, missedCallId, recipient, templates.get(pos - 1).message);
			Toast.makeText(this, accepted ? R.string.followup_submitted
				: R.string.followup_send_failed, Toast.LENGTH_LONG).show();
			finish();
		});
		findViewById(R.id.followup_skip).setOnClickListener(view -> {
			// Skipping reports the call id to CallFollowupSms.dismiss before the activity closes.
			CallFollowupSms.dismiss(this, missedCallId);
			finish();
		});
	}
}
