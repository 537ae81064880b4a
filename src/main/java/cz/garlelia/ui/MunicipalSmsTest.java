/*
 * Static helper that confirms and queues a test SMS to one or more comma-separated recipients
 * through MunicipalSmsLog. The activation check runs before the dialog opens and again when Send
 * is tapped, so a change made while the dialog is open is still caught.
 */
package cz.garlelia.ui;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.garlelia.R;
import cz.garlelia.others.GatewayDiagnostics;
import cz.garlelia.services.MunicipalActivation;
import cz.garlelia.services.MunicipalSmsLog;

final class MunicipalSmsTest {

	/**
	 * Private constructor: only the static method is used.
	 */
	private MunicipalSmsTest() {}

	static void confirm(Activity activity, String recipients, String message,
			MunicipalSmsLog.Kind kind) {
		if (!MunicipalActivation.isActive(activity)) {
			Toast.makeText(activity, R.string.dashboard_activation_off, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.sms_test_button)
			.setMessage(activity.getString(R.string.sms_test_confirm, recipients))
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(R.string.sms_test_send, (dialog, button) -> {
				if (!MunicipalActivation.isActive(activity)) {
					Toast.makeText(activity, R.string.dashboard_activation_off,
						Toast.LENGTH_LONG).show();
					return;
				}
				// A negative value means no subscription is available for test messages, so
				// nothing is queued.
				final int subscription = GatewayDiagnostics.testSubscription(activity);
				if (subscription < 0) {
					Toast.makeText(activity, R.string.sms_test_unavailable, Toast.LENGTH_LONG).show();
					return;
				}
				// Each comma-separated part is trimmed and queued separately, e.g. "a, b" queues
				// two messages with the same text, SIM and kind.
				for (String recipient : recipients.split(",")) {
					MunicipalSmsLog.send(activity, kind, subscription, recipient.trim(), message);
				}
				// The toast reports that the messages were queued, not that they were delivered.
				Toast.makeText(activity, R.string.sms_test_enqueued, Toast.LENGTH_LONG).show();
			})
			.show();
	}
}
