/*
 * Screen for editing the phone numbers that received messages are forwarded to, switching
 * forwarding on or off, sending a test and saving. The recipient list lives in memory as a working
 * copy: it is filled from saved instance state or from the comma-separated "recipients"
 * preference, changed only through the edit dialog, and redrawn by renderNumbers after each
 * change. Nothing is written until save, which validates the list, asks for RECEIVE_SMS when
 * forwarding is on, then persists through ForwardReceivedMessages.save and closes the screen on
 * success. Throughout, a null from normalizeRecipients is treated as invalid input.
 */
package cz.garlelia.ui;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import cz.garlelia.R;
import cz.garlelia.services.ForwardReceivedMessages;
import cz.garlelia.services.MunicipalSmsLog;

import java.util.ArrayList;

public class SmsForwardingActivity extends AppCompatActivity {
    /**
     * Instance-state key for the unsaved recipient list, so edits survive recreation such as
     * rotation without being written to preferences.
     */
    private static final String DRAFT = "forwardingDraft";
    /**
     * Working copy of the numbers, one per row; it reaches preferences only through save.
     */
    private final ArrayList<String> recipients = new ArrayList<>();
    private SwitchCompat enabled;
    private LinearLayout numberRows;
    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started; when the permission is granted, save runs again and now passes its permission
     * check.
     */
    private final ActivityResultLauncher<String> receivePermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), allowed -> {
                if (allowed) save();
                else Toast.makeText(this, R.string.forward_permission, Toast.LENGTH_LONG).show();
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_forwarding);
        SharedPreferences p = ForwardReceivedMessages.settings(this);
        enabled = findViewById(R.id.forward_enabled);
        numberRows = findViewById(R.id.forward_number_rows);
        enabled.setChecked(p.getBoolean("enabled", false));
        // An unsaved draft takes priority over preferences so recreation does not discard edits; a
        // stored value like "a, ,b" yields ["a","b"], and an empty string splits to [""], which is
        // skipped, leaving the list empty.
        ArrayList<String> draft = savedInstanceState == null ? null : savedInstanceState.getStringArrayList(DRAFT);
        if (draft != null) recipients.addAll(draft);
        else for (String value : p.getString("recipients", "").split(",")) if (!value.trim().isEmpty()) recipients.add(value.trim());
        renderNumbers();
        findViewById(R.id.municipal_service_back).setOnClickListener(v -> finish());
        findViewById(R.id.forward_add).setOnClickListener(v -> editNumber(-1));
        // The test uses the current, possibly unsaved, list rather than the stored one.
        findViewById(R.id.forward_test).setOnClickListener(v -> {
            String r = normalizedRecipients();
            if (r == null) showInvalidRecipients();
            else MunicipalSmsTest.confirm(this, r, ForwardReceivedMessages.testMessage(this),
                    MunicipalSmsLog.Kind.TEST_FORWARD);
        });
        findViewById(R.id.forward_save).setOnClickListener(v -> save());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a copy so later edits to recipients do not change the saved bundle.
        outState.putStringArrayList(DRAFT, new ArrayList<>(recipients));
    }

    private void renderNumbers() {
        // The empty-state view is toggled on every redraw, so removing the last number shows it
        // again.
        findViewById(R.id.forward_empty).setVisibility(recipients.isEmpty() ? View.VISIBLE : View.GONE);
        // Rows are rebuilt from scratch, so each row's captured index always matches its position
        // in recipients.
        numberRows.removeAllViews();
        for (int i = 0; i < recipients.size(); i++) {
            // Effectively final copy of i for the click lambda.
            int index = i;
            String number = recipients.get(i);
            Button row = (Button) getLayoutInflater().inflate(
                    R.layout.item_municipal_forward_number, numberRows, false);
            row.setText(number);
            row.setContentDescription(getString(R.string.ux_forward_edit_desc, number));
            row.setOnClickListener(v -> editNumber(index));
            numberRows.addView(row);
        }
    }

    /**
     * An index of -1 opens the dialog in add mode; any index of zero or more edits that entry and
     * also offers removal.
     */
    private void editNumber(int index) {
        boolean editing = index >= 0;
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.ux_forward_number);
        FrameLayout holder = new FrameLayout(this);
        // Converts 24dp to pixels for side padding, e.g. density 2.0 gives 48 px.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        holder.setPadding(pad, 0, pad, 0);
        holder.addView(input, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        if (editing) {
            input.setText(recipients.get(index));
            input.setSelection(input.length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(editing ? R.string.ux_forward_edit : R.string.ux_forward_add)
                .setView(holder)
                .setPositiveButton(R.string.missed_call_save, null)
                .setNegativeButton(android.R.string.cancel, null);
        if (editing) builder.setNeutralButton(R.string.ux_forward_remove, (dialog, which) -> {
            // Removal goes by position, which is valid because the dialog was built from the
            // current list.
            recipients.remove(index);
            renderNumbers();
        });
        AlertDialog dialog = builder.create();
        // The dialog must be shown before getButton, since its buttons do not exist until then.
        dialog.show();
        // Own click listener so the dialog stays open while the input is invalid
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = input.getText().toString();
            // A comma is rejected because each row holds exactly one number, while the joined list
            // uses commas as separators.
            String normalized = value.contains(",") ? null : ForwardReceivedMessages.normalizeRecipients(value);
            if (normalized == null) {
                input.setError(getText(R.string.ux_forward_one_invalid));
                return;
            }
            // Compares normalized forms, so formatting differences still count as duplicates; the
            // row being edited is skipped so saving it unchanged is accepted.
            for (int i = 0; i < recipients.size(); i++) {
                if (i != index && normalized.equals(ForwardReceivedMessages.normalizeRecipients(recipients.get(i)))) {
                    input.setError(getText(R.string.ux_forward_duplicate));
                    return;
                }
            }
            // The normalized form is stored, not the raw input.
            if (editing) recipients.set(index, normalized); else recipients.add(normalized);
            renderNumbers();
            dialog.dismiss();
        });
        // getWindow can be null, hence the guard before forcing the keyboard open.
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.requestFocus();
    }

    private String normalizedRecipients() {
        // Joins rows with ", " and validates them as a whole; an empty list yields an empty
        // string.
        return ForwardReceivedMessages.normalizeRecipients(String.join(", ", recipients));
    }

    private void showInvalidRecipients() {
        // An empty list gets its own message, distinct from the one for a malformed entry.
        Toast.makeText(this, recipients.isEmpty()
                ? R.string.ux_forward_empty : R.string.forward_invalid, Toast.LENGTH_LONG).show();
    }

    /**
     * Validation and the permission request apply only when forwarding is switched on; with it
     * off, the raw joined list is saved even if invalid, so entries are kept.
     */
    private void save() {
        boolean on = enabled.isChecked();
        String normalized = normalizedRecipients();
        if (on && normalized == null) {
            showInvalidRecipients();
        } else if (on && checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            receivePermission.launch(Manifest.permission.RECEIVE_SMS);
        } else {
            boolean saved = ForwardReceivedMessages.save(this, on,
                    normalized == null ? String.join(", ", recipients) : normalized);
            Toast.makeText(this, saved ? R.string.missed_call_saved : R.string.missed_call_save_error,
                    Toast.LENGTH_SHORT).show();
            // On failure the screen stays open so the edits are not lost.
            if (saved) finish();
        }
    }
}
