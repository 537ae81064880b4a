/*
 * Runs the gateway's dashboard screen. It reads the saved server and user id and sends the user to
 * login when either is missing; otherwise it wires three tabs, a diagnostics panel, an activation
 * switch and an incoming-SMS switch. Most visible state is rebuilt by renderStatus, which runs on
 * resume, every five seconds while resumed, and on each value of GetCampaignsService's
 * reachability LiveData; renderStatus in turn drives renderIncomingSwitch, renderActivation,
 * renderAccount, renderActivity and renderDiagnostics. Network work uses Retrofit callbacks from
 * Common.getWebService: a preview-then-confirm activation check guarded by activationCheck, a
 * sign-in that reports the SIM list, and a sign-out that wipes stored data before login reopens.
 * The updatingSwitch and updatingActivation flags let render code set switch states without their
 * change listeners reacting.
 */
package cz.garlelia.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import cz.garlelia.R;
import cz.garlelia.models.JsonResponse;
import cz.garlelia.models.QueueActivation;
import cz.garlelia.others.Common;
import cz.garlelia.others.GatewayDiagnostics;
import cz.garlelia.services.CallFollowupSms;
import cz.garlelia.services.ForwardReceivedMessages;
import cz.garlelia.services.GatewayHealthAlerts;
import cz.garlelia.services.GetCampaignsService;
import cz.garlelia.services.MissedCallReplies;
import cz.garlelia.services.MunicipalAccount;
import cz.garlelia.services.MunicipalActivation;
import cz.garlelia.services.MunicipalSmsLog;
import cz.garlelia.workers.SyncReceivedMessagesWorker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * View fields are assigned only after onCreate passes the login check; on the redirect path they
 * stay null, which onResume, onSaveInstanceState and renderStatus test before touching them.
 */
public class MunicipalActivity extends AppCompatActivity {

	/**
	 * Preference key holding the wall-clock millis when the user confirmed the RCS check; zero or
	 * absent counts as not confirmed.
	 */
	private static final String RCS_CONFIRMED_AT = "municipal_rcs_confirmed_at";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String DIAGNOSTICS_OPEN = "diagnosticsOpen";
	private static final String SELECTED_TAB = "selectedTab";
	/**
	 * Passed to GetCampaignsService.isContactRecent: a contact older than 60 s stops the server
	 * counting as online even if the reachability value is TRUE.
	 */
	private static final long CONTACT_TIMEOUT_MILLIS = 60000;
	/**
	 * Delay before the first refresh after onResume and the period between later refreshes.
	 */
	private static final long STATUS_REFRESH_MILLIS = 5000;

	/**
	 * Bound to the main looper, so refreshStatus touches views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SharedPreferences settings;
	/**
	 * lastDeviceSims is the SIM string last sent through signIn; setting it back to null makes the
	 * next updateDeviceInfo send again.
	 */
	private String server, lastDeviceSims;
	/**
	 * selectedTab holds the view id of a tab button, not an index, so it can be compared directly
	 * with R.id values.
	 */
	private int userId, selectedTab;
	private TextView internetStatus, smsStatus, simStatus, batteryStatus, lastContact,
					connection;
	private TextView connectionDetail;
	private ImageView statusIcon;
	private SwitchCompat incoming, accountActivation;
	private View diagnosticDetails;
	private TextView diagnosticNote;
	private Button phoneSettings, disconnect;
	/**
	 * Raised while render methods call setChecked so the switch listeners ignore those
	 * programmatic changes.
	 */
	private boolean updatingSwitch, updatingActivation;
	/**
	 * Non-null exactly while an activation request is in flight; it disables the switch, blocks a
	 * second check, and lets callbacks spot stale calls by identity.
	 */
	private Call<QueueActivation> activationCheck;
	/**
	 * Last dialog opened by the activation flow, kept so onStop can dismiss it.
	 */
	private AlertDialog activationDialog;

	/**
	 * Re-posts itself after each render, forming a five-second loop that only onPause's
	 * removeCallbacks ends.
	 */
	private final Runnable refreshStatus = new Runnable() {
		@Override
		public void run() {
			renderStatus();
			handler.postDelayed(this, STATUS_REFRESH_MILLIS);
		}
	};

	/**
	 * Registered as a field initializer because activity-result launchers must be registered
	 * before the activity reaches the started state.
	 */
	private final ActivityResultLauncher<String> receivePermission =
					registerForActivityResult(new ActivityResultContracts.RequestPermission(),
									allowed -> {
										if (allowed) {
											// Permission granted: the preference is saved and,
											// through setIncomingEnabled, a sync is queued.
											setIncomingEnabled(true);
											return;
										}
										// Denied: the switch is re-rendered, which leaves it
										// unchecked because the permission is still missing, and a
										// dialog offers the app settings page.
										renderIncomingSwitch();
										new AlertDialog.Builder(this)
														.setTitle(R.string.municipal_incoming_title)
														.setMessage(R.string.municipal_receive_permission)
														.setPositiveButton(R.string.municipal_phone_settings,
																		(dialog, which) -> openAppSettings())
														.setNegativeButton(android.R.string.cancel, null)
														.show();
									});

	/**
	 * Starts disabled; showTab enables it on the services and account tabs so Back returns to home
	 * instead of leaving the activity.
	 */
	private final OnBackPressedCallback tabBack = new OnBackPressedCallback(false) {
		@Override
		public void handleOnBackPressed() {
			showTab(R.id.dashboard_tab_home);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("PREF_SETTINGS", MODE_PRIVATE);
		server = settings.getString("PREF_SERVER", "");
		userId = settings.getInt("PREF_USER_ID", 0);
		// A user id of 0 means no login. Returning before setContentView keeps every view field
		// null, which later lifecycle methods rely on.
		if (TextUtils.isEmpty(server) || userId == 0) {
			openLogin();
			return;
		}

		setContentView(R.layout.activity_municipal);
		configureSystemBars();
		text(R.id.dashboard_version).setText(
						getString(R.string.dashboard_version, "4.0.11"));
		findViewById(R.id.dashboard_copy_diagnostics).setOnClickListener(view -> copyDiagnostics());
		findViewById(R.id.dashboard_account_web).setOnClickListener(view -> openAccount());
		findViewById(R.id.dashboard_rcs_help).setOnClickListener(view -> reviewRcs());
		incoming = findViewById(R.id.municipal_incoming);
		connection = findViewById(R.id.municipal_connection);
		connectionDetail = findViewById(R.id.municipal_connection_detail);
		statusIcon = findViewById(R.id.dashboard_status_icon);
		internetStatus = findViewById(R.id.municipal_internet_status);
		smsStatus = findViewById(R.id.municipal_sms_status);
		simStatus = findViewById(R.id.municipal_sim_status);
		batteryStatus = findViewById(R.id.municipal_battery_status);
		lastContact = findViewById(R.id.municipal_last_contact);
		phoneSettings = findViewById(R.id.municipal_phone_settings);
		disconnect = findViewById(R.id.municipal_disconnect);
		accountActivation = findViewById(R.id.dashboard_activation);
		// The activation card and its listener exist only when activation is available; otherwise
		// the connection card stays and renderActivation returns early.
		if (MunicipalActivation.available()) {
			findViewById(R.id.dashboard_activation_card).setVisibility(View.VISIBLE);
			findViewById(R.id.dashboard_connection_card).setVisibility(View.GONE);
			accountActivation.setOnCheckedChangeListener((button, checked) -> {
				// Ignore changes made by renderActivation itself.
				if (updatingActivation) {
					return;
				}
				if (checked) {
					// Starts a preview request. The renderActivation call below snaps the switch
					// back to the stored state and disables it until the server answers.
					checkActivationQueue(null);
				} else if (MunicipalActivation.pause(this)) {
					stopService(new Intent(this, GetCampaignsService.class));
					renderStatus();
				} else {
					showMessage(R.string.dashboard_activation_save_error);
				}
				// Re-syncs the switch to the stored state in every branch, for example turning it
				// back on when pause failed.
				renderActivation();
			});
		}
		incoming.setOnCheckedChangeListener((button, checked) -> {
			if (updatingSwitch) {
				return;
			}
			// Turning sync on without RECEIVE_SMS reverts the switch first. When the preference is
			// already on, the app settings page opens instead of the runtime prompt.
			if (checked && !hasPermission(Manifest.permission.RECEIVE_SMS)) {
				renderIncomingSwitch();
				if (settings.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false)) {
					openAppSettings();
				} else {
					receivePermission.launch(Manifest.permission.RECEIVE_SMS);
				}
				return;
			}
			// Turning off, or turning on with the permission held, saves the choice directly.
			setIncomingEnabled(checked);
		});
		diagnosticDetails = findViewById(R.id.municipal_diagnostics_details);
		diagnosticNote = text(R.id.dashboard_diagnostics_note);
		findViewById(R.id.municipal_diagnostics_toggle).setOnClickListener(
						view -> expandDiagnostics(diagnosticDetails.getVisibility() != View.VISIBLE));
		// A fresh start begins collapsed; a recreated activity restores the saved expanded state.
		expandDiagnostics(savedInstanceState != null && savedInstanceState.getBoolean(DIAGNOSTICS_OPEN));
		View statusNotificationSettings = findViewById(R.id.municipal_status_notification_settings);
		// The shortcut to status notification settings is shown and wired only on API 26 and
		// later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			statusNotificationSettings.setVisibility(View.VISIBLE);
			statusNotificationSettings.setOnClickListener(
							view -> openStatusNotificationSettings());
		}
		findViewById(R.id.municipal_recheck).setOnClickListener(view -> startGateway());
		findViewById(R.id.addon_forward).setOnClickListener(
						view -> startActivity(new Intent(this, SmsForwardingActivity.class)));
		findViewById(R.id.addon_health).setOnClickListener(
						view -> startActivity(new Intent(this, GatewayHealthAlertsActivity.class)));
		findViewById(R.id.addon_calls).setOnClickListener(
						view -> startActivity(new Intent(this, MissedCallRepliesActivity.class)));
		findViewById(R.id.addon_followup).setOnClickListener(
						view -> startActivity(new Intent(this, CallFollowupSettingsActivity.class)));
		findViewById(R.id.dashboard_tab_home).setOnClickListener(view -> showTab(view.getId()));
		findViewById(R.id.dashboard_tab_services).setOnClickListener(view -> showTab(view.getId()));
		findViewById(R.id.dashboard_tab_account).setOnClickListener(view -> showTab(view.getId()));
		// Registered with this activity as lifecycle owner, so the callback is dropped when the
		// activity is destroyed.
		getOnBackPressedDispatcher().addCallback(this, tabBack);
		// Restores the saved tab id, falling back to home on first launch.
		showTab(savedInstanceState != null
						? savedInstanceState.getInt(SELECTED_TAB, R.id.dashboard_tab_home)
						: R.id.dashboard_tab_home);
		phoneSettings.setOnClickListener(view -> openAppSettings());
		// Sign-out runs only after the user confirms in this dialog.
		disconnect.setOnClickListener(view ->
						new AlertDialog.Builder(this)
										.setTitle(R.string.municipal_disconnect)
										.setMessage(R.string.municipal_disconnect_message)
										.setPositiveButton(R.string.municipal_disconnect,
														(dialog, which) -> disconnect())
										.setNegativeButton(android.R.string.cancel, null)
										.show());
		// Lifecycle-bound observer; every reachability value, including the current one on start,
		// triggers a full render.
		GetCampaignsService.serverReachable().observe(this, reachable -> renderStatus());
		// The launching intent is handed to MainActivity.cancelSendingMessages; onNewIntent does
		// the same for intents delivered later.
		MainActivity.cancelSendingMessages(this, getIntent());
	}

	/**
	 * Stores the tab first because setTab compares each button against selectedTab; with one of
	 * the three known ids exactly one panel ends up visible.
	 */
	private void showTab(int tab) {
		selectedTab = tab;
		setTab(R.id.dashboard_tab_home, R.id.dashboard_scroll);
		setTab(R.id.dashboard_tab_services, R.id.dashboard_services_panel);
		setTab(R.id.dashboard_tab_account, R.id.dashboard_account_panel);
		tabBack.setEnabled(tab != R.id.dashboard_tab_home);
		// Add-on states are refreshed each time the services tab opens, since they may have
		// changed in their own settings screens.
		if (tab == R.id.dashboard_tab_services) {
			renderServiceStates();
		}
	}

	/**
	 * Marks the button selected and shows its panel only when it matches selectedTab.
	 */
	private void setTab(int button, int panel) {
		boolean selected = selectedTab == button;
		findViewById(button).setSelected(selected);
		findViewById(panel).setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each add-on reports its own "enabled" flag from its settings store.
	 */
	private void renderServiceStates() {
		renderServiceState(R.id.addon_forward_state,
						ForwardReceivedMessages.settings(this).getBoolean("enabled", false));
		renderServiceState(R.id.addon_health_state,
						GatewayHealthAlerts.settings(this).getBoolean("enabled", false));
		renderServiceState(R.id.addon_calls_state,
						MissedCallReplies.settings(this).getBoolean("enabled", false));
		renderServiceState(R.id.addon_followup_state,
						CallFollowupSms.settings(this).getBoolean("enabled", false));
	}

	/**
	 * Three outcomes: running (configured and activation active, accent style), paused (configured
	 * but inactive) and disabled. Paused and disabled share the muted style and differ only in
	 * text.
	 */
	private void renderServiceState(int view, boolean configured) {
		boolean running = configured && MunicipalActivation.isActive(this);
		TextView state = text(view);
		state.setText(running ? R.string.addon_enabled
						: configured ? R.string.dashboard_activation_addon_paused
						: R.string.addon_disabled);
		state.setTextColor(getColor(running ? R.color.municipal_accent : R.color.dashboard_muted));
		state.setBackgroundResource(running ? R.drawable.municipal_ux_status_on
						: R.drawable.municipal_ux_status_off);
	}

	/**
	 * The status bar gets the dark ink color with light icons. From API 26 the navigation bar uses
	 * the canvas color with dark icons, and from API 28 it also gets a divider line.
	 */
	private void configureSystemBars() {
		int background = getColor(R.color.dashboard_canvas);
		getWindow().setStatusBarColor(getColor(R.color.municipal_ink));
		WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(),
						getWindow().getDecorView());
		insets.setAppearanceLightStatusBars(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			insets.setAppearanceLightNavigationBars(true);
			getWindow().setNavigationBarColor(background);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().setNavigationBarDividerColor(getColor(R.color.dashboard_line));
		}
	}

	/**
	 * The arrow turns 90 degrees when open, and the toggle's accessibility state description
	 * switches between its show and hide strings.
	 */
	private void expandDiagnostics(boolean expanded) {
		diagnosticDetails.setVisibility(expanded ? View.VISIBLE : View.GONE);
		View arrow = findViewById(R.id.dashboard_diagnostics_arrow);
		arrow.setRotation(expanded ? 90 : 0);
		View toggle = findViewById(R.id.municipal_diagnostics_toggle);
		ViewCompat.setStateDescription(toggle, getString(expanded
			? R.string.municipal_hide_diagnostics
			: R.string.municipal_diagnostics));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_TAB, selectedTab);
		// diagnosticDetails is null when onCreate redirected to login, so that case saves a
		// collapsed panel.
		outState.putBoolean(DIAGNOSTICS_OPEN,
						diagnosticDetails != null
							&& diagnosticDetails.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		MainActivity.cancelSendingMessages(this, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped on the login redirect path. startGateway renders at once, and the loop begins
		// one period later.
		if (incoming != null) {
			renderServiceStates();
			startGateway();
			handler.postDelayed(refreshStatus, STATUS_REFRESH_MILLIS);
		}
	}

	@Override
	protected void onPause() {
		// Stops the refresh loop so no rendering happens while the screen is not in front.
		handler.removeCallbacks(refreshStatus);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling and clearing activationCheck means the cancelled call's callback fails the
		// identity check and returns without showing a dialog.
		if (activationCheck != null) {
			activationCheck.cancel();
			activationCheck = null;
		}
		if (activationDialog != null) {
			activationDialog.dismiss();
			activationDialog = null;
		}
	}

	// Without a revision the server only previews the queue; with one it confirms the activation.
	private void checkActivationQueue(@Nullable String revision) {
		// While a campaign is finishing, activation is refused with an error dialog whose retry
		// button starts a fresh preview.
		if (MunicipalActivation.finishingCampaign()) {
			showActivationError(R.string.dashboard_activation_finishing);
			return;
		}
		// Captured now and compared in the callback to detect a pause or other state change while
		// the request was pending.
		long localRevision = MunicipalActivation.inactiveRevision(this);
		// Only one queue check runs at a time. An INACTIVE revision stops the check
		// silently, with no dialog.
		if (activationCheck != null || localRevision == MunicipalActivation.INACTIVE) {
			return;
		}
		// Assigning the call before renderActivation makes the switch disabled and the status show
		// processing for the whole request.
		activationCheck = Common.getWebService(server).deviceQueueActivation(
						Common.getAndroidId(this),
						userId,
						revision == null ? "preview" : "confirm",
						revision);
		renderActivation();
		activationCheck.enqueue(new Callback<>() {
			@Override
			public void onResponse(Call<QueueActivation> call, Response<QueueActivation> response) {
				// A callback from a cancelled or replaced call is ignored.
				if (call != activationCheck) {
					return;
				}
				// Cleared before any branch so the recursive confirm below passes the in-flight
				// guard.
				activationCheck = null;
				// The stored state changed while waiting, so the answer is discarded and only the
				// UI is refreshed.
				if (MunicipalActivation.inactiveRevision(MunicipalActivity.this) != localRevision) {
					renderActivation();
					return;
				}
				QueueActivation queue = response.body();
				if (response.isSuccessful()
								&& queue != null
								&& queue.approves(revision)) {
					// Activation is saved against the revision captured before the request, then
					// the gateway starts and, if incoming sync is on, a sync is queued.
					if (MunicipalActivation.activate(MunicipalActivity.this, localRevision)) {
						startGateway();
						if (settings.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false)) {
							SyncReceivedMessagesWorker.enqueueMunicipalSync(
											MunicipalActivity.this, server, userId);
						}
					} else {
						showMessage(R.string.dashboard_activation_save_error);
					}
				} else if (response.isSuccessful()
								&& queue != null
								&& queue.isReview()) {
					// A preview with no pending messages confirms at once with no dialog. For
					// example, a preview answer with 0 pending and revision "r" leads straight to
					// checkActivationQueue("r"). Any other queue answer opens a dialog titled as
					// changed when a confirm came back instead of approving.
					if (revision == null && queue.getPendingMessages() == 0) {
						checkActivationQueue(queue.getRevision());
					} else {
						reviewActivationQueue(queue, revision != null);
					}
				} else {
					// Unsuccessful HTTP status, empty body, or an answer that neither approves nor
					// asks for a decision.
					showActivationError(R.string.dashboard_activation_error);
				}
				// Runs after any recursive confirm, so it reflects whether a new request is now in
				// flight.
				renderActivation();
			}

			@Override
			public void onFailure(Call<QueueActivation> call, Throwable throwable) {
				if (call != activationCheck) {
					return;
				}
				// Covers network errors and also cancellations not done through onStop.
				activationCheck = null;
				renderActivation();
				showActivationError(R.string.dashboard_activation_error);
			}
		});
	}

	/**
	 * Accepting sends a confirm with the queue's revision; keeping it off just closes the dialog
	 * and leaves activation unchanged.
	 */
	private void reviewActivationQueue(QueueActivation queue, boolean changed) {
		activationDialog = new AlertDialog.Builder(this)
						.setTitle(changed
										? R.string.dashboard_activation_changed
										: R.string.dashboard_activation_review)
						.setMessage(getString(R.string.dashboard_activation_pending,
										queue.getPendingMessages()))
						.setPositiveButton(R.string.dashboard_activation_resume,
										(dialog, button) -> checkActivationQueue(queue.getRevision()))
						.setNegativeButton(R.string.dashboard_activation_keep_off, null)
						.show();
	}

	/**
	 * Retry always restarts from a preview, never from a stored revision.
	 */
	private void showActivationError(int message) {
		activationDialog = new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(R.string.dashboard_activation_retry,
										(dialog, button) -> checkActivationQueue(null))
						.setNegativeButton(R.string.dashboard_activation_keep_off, null)
						.show();
	}

	/**
	 * The switch shows the stored activation state and is disabled while a request runs. The
	 * status line reads processing, then the connection text from renderStatus when active,
	 * otherwise standby.
	 */
	private void renderActivation() {
		if (!MunicipalActivation.available()) {
			return;
		}
		boolean active = MunicipalActivation.isActive(this);
		updatingActivation = true;
		accountActivation.setChecked(active);
		accountActivation.setEnabled(activationCheck == null);
		accountActivation.setText(active
						? R.string.dashboard_activation_on : R.string.dashboard_activation_off);
		updatingActivation = false;
		text(R.id.dashboard_activation_status).setText(activationCheck != null
						? getString(R.string.dashboard_activation_processing)
						: active ? connection.getText()
						: getString(R.string.dashboard_activation_standby));
		findViewById(R.id.dashboard_activation_card).setBackgroundResource(active
						? R.drawable.municipal_home_version : R.drawable.municipal_inactive_card);
	}

	private boolean hasPermission(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The campaign service is queued only when activation is active and SMS can be sent. If
	 * queuing throws, a toast is shown and PREF_SERVICE_RUNNING is not set.
	 */
	private void startGateway() {
		if (MunicipalActivation.isActive(this)
						&& GatewayDiagnostics.canSendSms(this)) {
			try {
				GetCampaignsService.enqueue(this, false);
				settings.edit().putBoolean("PREF_SERVICE_RUNNING", true).apply();
			} catch (IllegalStateException | SecurityException ignored) {
				showMessage(R.string.municipal_start_error);
			}
		}
		// Device info is sent whenever activation is active, even if SMS sending is not ready.
		if (MunicipalActivation.isActive(this)) {
			updateDeviceInfo();
		}
		renderStatus();
	}

	/**
	 * Skips the call when the SIM string equals the last one sent. Setting lastDeviceSims before
	 * the request stops repeated calls while it is pending.
	 */
	private void updateDeviceInfo() {
		String sims = Common.getAllSims(this);
		if (sims.equals(lastDeviceSims)) {
			return;
		}
		lastDeviceSims = sims;
		Common.getWebService(server).signIn(
						Common.getAndroidId(this),
						userId,
						sims,
						Build.VERSION.RELEASE,
						"4.0.11").enqueue(new Callback<>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				if (!response.isSuccessful()
								|| response.body() == null
								|| !Boolean.TRUE.equals(response.body().getSuccess())) {
					// Failure clears the remembered SIMs so the next startGateway or resume
					// retries the sign-in.
					lastDeviceSims = null;
					return;
				}
				// A successful answer without device data keeps lastDeviceSims set, so the same
				// SIM list is not resent.
				if (response.body().getData() == null || response.body().getData().getDevice() == null) {
					return;
				}
				var device = response.body().getData().getDevice();
				// The device id is stored only when it is positive, belongs to this user, and the
				// stored server and user still match. A response arriving after sign-out or an
				// account change therefore writes nothing.
				if (device.getID() != null
								&& device.getID() > 0
								&& Objects.equals(device.getUserID(), userId)
								&& userId == settings.getInt("PREF_USER_ID", 0)
								&& server.equals(settings.getString("PREF_SERVER", ""))) {
					settings.edit().putInt(MunicipalActivation.DEVICE_ID, device.getID()).apply();
					renderAccount();
				}
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable throwable) {
				lastDeviceSims = null;
			}
		});
	}

	/**
	 * Only enabling queues a sync; disabling just saves the flag.
	 */
	private void setIncomingEnabled(boolean enabled) {
		settings.edit().putBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", enabled).apply();
		if (enabled) {
			SyncReceivedMessagesWorker.enqueueMunicipalSync(this, server, userId);
		}
		renderIncomingSwitch();
	}

	/**
	 * Disabled while activation is off, and checked only when activation, the saved preference and
	 * RECEIVE_SMS all hold. The summary reads isChecked after it is set, so it matches what the
	 * switch shows.
	 */
	private void renderIncomingSwitch() {
		updatingSwitch = true;
		boolean active = MunicipalActivation.isActive(this);
		incoming.setEnabled(active);
		incoming.setChecked(active
						&& settings.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false)
						&& hasPermission(Manifest.permission.RECEIVE_SMS));
		text(R.id.dashboard_incoming_summary).setText(!active
						? R.string.dashboard_activation_incoming_off
						: incoming.isChecked()
						? R.string.dashboard_incoming_on : R.string.dashboard_incoming_off);
		updatingSwitch = false;
	}

	private void renderStatus() {
		// Guards the LiveData observer, the refresh loop and dialog callbacks against running
		// before the views exist or while the activity closes.
		if (incoming == null || isFinishing()) {
			return;
		}
		renderIncomingSwitch();
		boolean activeGateway = MunicipalActivation.isActive(this);
		boolean smsReady = GatewayDiagnostics.canSendSms(this);
		List<SubscriptionInfo> activeSims = GatewayDiagnostics.activeSims(this);
		long lastContactTime = GetCampaignsService.lastContactMillis();
		Boolean reachable = GetCampaignsService.serverReachable().getValue();
		// Online needs all three: the last reachability value TRUE, a network connection, and
		// contact within the last 60 s. Internet counts as available when the server is online or
		// the system reports validated internet.
		boolean serverOnline = Boolean.TRUE.equals(reachable)
						&& GatewayDiagnostics.isOnline(this)
						&& GetCampaignsService.isContactRecent(CONTACT_TIMEOUT_MILLIS);
		boolean internetAvailable = serverOnline || GatewayDiagnostics.hasValidatedInternet(this);
		// Pending is the default. The first matching branch wins, and the last one applies only
		// once a reachability value has been recorded. Example: active, reachability FALSE,
		// validated internet and SMS ready gives unavailable; the same with no value yet stays
		// pending.
		int title = R.string.municipal_connection_pending;
		int hint = R.string.municipal_connection_pending_hint;
		if (!activeGateway) {
			title = R.string.dashboard_activation_off;
			hint = 0;
		} else if (serverOnline) {
			title = R.string.dashboard_gateway_online;
			hint = 0;
		} else if (!internetAvailable) {
			title = R.string.municipal_offline;
			hint = R.string.municipal_online_hint;
		} else if (!smsReady) {
			title = R.string.municipal_permissions_problem;
			hint = R.string.municipal_sms_missing;
		} else if (reachable != null) {
			title = R.string.municipal_connection_unavailable;
			hint = R.string.municipal_connection_unavailable_hint;
		}
		// Text is replaced only when it differs from what is shown.
		if (!TextUtils.equals(connection.getText(), getText(title))) {
			connection.setText(title);
		}
		// A hint of 0 means the title needs no detail line.
		connectionDetail.setVisibility(hint == 0 ? View.GONE : View.VISIBLE);
		if (hint != 0) {
			connectionDetail.setText(hint);
		}
		findViewById(R.id.dashboard_connection_card).setBackgroundResource(serverOnline
						? R.drawable.municipal_ux_online
						: R.drawable.municipal_inactive_card);
		statusIcon.setImageResource(serverOnline ? R.drawable.municipal_ux_check
						: R.drawable.municipal_ux_alert);
		statusIcon.setImageTintList(ColorStateList.valueOf(getColor(
						serverOnline ? R.color.municipal_accent : R.color.dashboard_warning)));
		// Runs after the connection text is set because the activation status line copies it.
		renderActivation();
		internetStatus.setText(internetAvailable
						? R.string.municipal_internet_on : R.string.municipal_internet_off);
		internetStatus.setTextColor(getColor(internetAvailable
						? R.color.municipal_accent : R.color.dashboard_warning));
		internetStatus.setBackgroundResource(internetAvailable
						? R.drawable.municipal_ux_status_on : R.drawable.municipal_ux_status_off);
		smsStatus.setText(smsReady ? R.string.municipal_sms_ok : R.string.municipal_sms_missing);
		simStatus.setText(simSummary(activeSims));
		// A last contact time of 0 means no contact has been recorded yet.
		lastContact.setText(lastContactTime == 0
						? getString(R.string.municipal_contact_none)
						: getString(R.string.municipal_contact_at, formatTime(lastContactTime)));
		renderBattery(GatewayDiagnostics.battery(this));
		// Built once and used for both the SIM list and the diagnostics SIM check.
		List<StatusRow> simRows = simRows(activeSims);
		renderRows(R.id.dashboard_sims, simRows);
		renderAccount();
		renderActivity();
		renderDiagnostics(activeGateway, internetAvailable, serverOnline, smsReady, simRows);
	}

	private void renderDiagnostics(boolean activeGateway, boolean internetAvailable,
					boolean serverOnline, boolean smsReady, List<StatusRow> simRows) {
		var background = GatewayDiagnostics.backgroundAccess(this);
		boolean backgroundReady = background == GatewayDiagnostics.BackgroundAccess.ALLOWED;
		// The background service counts as running only while activation is active and
		// GetCampaignsService reports monitoring.
		boolean backgroundRunning = activeGateway && GetCampaignsService.isMonitoring();
		boolean notificationsReady = GetCampaignsService.municipalAlertsAllowed(this);
		// A receive problem exists only when the user asked for incoming sync but RECEIVE_SMS is
		// missing.
		boolean receiveNeeded = settings.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false)
						&& !hasPermission(Manifest.permission.RECEIVE_SMS);
		long rcsConfirmedAt = settings.getLong(RCS_CONFIRMED_AT, 0);
		boolean rcsReady = rcsConfirmedAt > 0;
		// True only when there is at least one row and every row has the accent color, meaning
		// every SIM is in service. The placeholder row for no SIMs uses the secondary color, so
		// that case fails too.
		boolean simsReady = !simRows.isEmpty() && simRows.stream().allMatch(
						row -> row.color() == R.color.municipal_accent);
		// Switch expression over the four BackgroundAccess values picks the battery line text.
		batteryStatus.setText(switch (background) {
			case ALLOWED -> R.string.municipal_battery_ok;
			case RESTRICTED -> R.string.dashboard_checks_restricted;
			case OPTIMIZED -> R.string.dashboard_checks_optimized;
			case UNKNOWN -> R.string.dashboard_checks_review;
		});
		text(R.id.dashboard_service_status).setText(!activeGateway
						? R.string.dashboard_activation_off
						: backgroundRunning
						? R.string.dashboard_checks_service_on : R.string.dashboard_checks_service_off);
		text(R.id.dashboard_alerts_status).setText(notificationsReady
						? R.string.dashboard_checks_alerts_on : R.string.dashboard_checks_alerts_off);
		text(R.id.dashboard_rcs_status).setText(rcsReady
						? getString(R.string.dashboard_rcs_confirmed_at, formatTime(rcsConfirmedAt))
						: getString(R.string.dashboard_rcs_to_verify));
		findViewById(R.id.dashboard_background_hint)
						.setVisibility(backgroundReady ? View.GONE : View.VISIBLE);
		findViewById(R.id.municipal_notifications_hint)
						.setVisibility(notificationsReady ? View.GONE : View.VISIBLE);
		// The phone settings button appears when any problem needs the system settings page: SMS
		// access, receive permission, background access or notifications.
		phoneSettings.setVisibility(!smsReady || receiveNeeded
						|| !backgroundReady || !notificationsReady
						? View.VISIBLE : View.GONE);
		// The first failing check in this order sets the note. Example: active, SMS ready,
		// internet on and one SIM out of service gives the SIM note, even if RCS is also
		// unconfirmed.
		int note = R.string.dashboard_checks_ok;
		if (!activeGateway) {
			note = R.string.dashboard_activation_off;
		} else if (!smsReady) {
			note = R.string.municipal_permissions_problem;
		} else if (!internetAvailable) {
			note = R.string.dashboard_checks_internet;
		} else if (!simsReady) {
			note = R.string.dashboard_checks_sim;
		} else if (!serverOnline || !backgroundRunning) {
			note = R.string.dashboard_checks_connect;
		} else if (!backgroundReady) {
			note = R.string.dashboard_checks_background;
		} else if (receiveNeeded) {
			note = R.string.dashboard_checks_receive;
		} else if (!notificationsReady) {
			note = R.string.dashboard_checks_notifications;
		} else if (!rcsReady) {
			note = R.string.dashboard_rcs_review;
		}
		TextView backgroundSummary = text(R.id.dashboard_background_summary);
		backgroundSummary.setText(getString(R.string.dashboard_sim_summary,
						getString(R.string.municipal_battery),
						getString(backgroundReady
										? R.string.dashboard_checks_background_ok
										: R.string.dashboard_checks_review)));
		TextView rcsSummary = text(R.id.dashboard_rcs_summary);
		rcsSummary.setText(getString(R.string.dashboard_sim_summary,
						getString(R.string.dashboard_rcs_title),
						getString(rcsReady
										? R.string.dashboard_rcs_checked
										: R.string.dashboard_rcs_to_verify)));
		diagnosticNote.setText(note);
		// Accent when everything passes, warning for a problem while active, muted when activation
		// is off.
		diagnosticNote.setTextColor(getColor(
						note == R.string.dashboard_checks_ok ? R.color.municipal_accent
										: activeGateway ? R.color.dashboard_warning
										: R.color.dashboard_muted));
		diagnosticNote.setVisibility(View.VISIBLE);
		View diagnostics = findViewById(R.id.municipal_diagnostics_toggle);
		// The toggle's content description joins the title, note and two summaries, and is
		// replaced only when the joined text changes.
		String description = TextUtils.join(". ", List.of(
						getString(R.string.dashboard_diagnostics_title),
						diagnosticNote.getText(),
						backgroundSummary.getText(),
						rcsSummary.getText()));
		if (!TextUtils.equals(diagnostics.getContentDescription(), description)) {
			diagnostics.setContentDescription(description);
		}
	}

	/**
	 * Confirming stores the current time. The clear button appears only when a confirmation
	 * exists, and either choice re-renders so the diagnostics note updates.
	 */
	private void reviewRcs() {
		AlertDialog.Builder review = new AlertDialog.Builder(this)
						.setTitle(R.string.dashboard_rcs_title)
						.setMessage(getString(R.string.municipal_rcs_hint)
										+ "\n\n" + getString(R.string.dashboard_rcs_manual_hint))
						.setPositiveButton(R.string.dashboard_rcs_confirm, (dialog, button) -> {
							settings.edit().putLong(RCS_CONFIRMED_AT, System.currentTimeMillis()).apply();
							renderStatus();
						})
						.setNegativeButton(android.R.string.cancel, null);
		if (settings.getLong(RCS_CONFIRMED_AT, 0) > 0) {
			review.setNeutralButton(R.string.dashboard_rcs_clear, (dialog, button) -> {
				settings.edit().remove(RCS_CONFIRMED_AT).apply();
				renderStatus();
			});
		}
		review.show();
	}

	private TextView text(int view) {
		return findViewById(view);
	}

	/**
	 * Short date and time in the device's default locale.
	 */
	private String formatTime(long time) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
	}

	/**
	 * A negative percent means the level is unknown.
	 */
	private String batteryLevel(GatewayDiagnostics.Battery battery) {
		return battery.percent < 0
						? getString(R.string.dashboard_unavailable)
						: getString(R.string.dashboard_battery_percent, battery.percent);
	}

	/**
	 * Maps the battery status to the label used in copied diagnostics; unlisted statuses get the
	 * generic battery label.
	 */
	private int chargingLabel(GatewayDiagnostics.Battery battery) {
		return switch (battery.status) {
			case BatteryManager.BATTERY_STATUS_CHARGING ->
							R.string.dashboard_battery_charging;
			case BatteryManager.BATTERY_STATUS_FULL -> R.string.dashboard_battery_full;
			case BatteryManager.BATTERY_STATUS_DISCHARGING,
							BatteryManager.BATTERY_STATUS_NOT_CHARGING ->
											R.string.dashboard_battery_idle;
			default -> R.string.dashboard_battery_label;
		};
	}

	/**
	 * Warning color applies only for a known level below 20 that is neither charging nor full. For
	 * example, 15% discharging warns, 15% charging does not, and -1 shows the unknown text with no
	 * warning.
	 */
	private void renderBattery(GatewayDiagnostics.Battery battery) {
		TextView level = text(R.id.dashboard_battery);
		level.setText(battery.percent < 0
						? getString(R.string.dashboard_battery_unknown) : batteryLevel(battery));
		boolean warning = battery.percent >= 0 && battery.percent < 20 && !battery.chargingOrFull();
		level.setTextColor(getColor(warning
						? R.color.dashboard_warning : R.color.municipal_text));

		TextView charging = text(R.id.dashboard_charging);
		// The short charging badge appears only for charging or full; other statuses map to 0 and
		// hide it.
		int state = switch (battery.status) {
			case BatteryManager.BATTERY_STATUS_CHARGING ->
							R.string.dashboard_charging_short;
			case BatteryManager.BATTERY_STATUS_FULL ->
							R.string.dashboard_full_short;
			default -> 0;
		};
		charging.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
		if (state != 0) {
			charging.setText(state);
		}
	}

	/**
	 * The account number falls back to the user id. A device id of 0 or less is shown as unknown
	 * and turns its copy tile off.
	 */
	private void renderAccount() {
		String account = settings.getString(MunicipalAccount.ACCOUNT_NUMBER, null);
		if (account == null) {
			account = String.valueOf(userId);
		}
		int deviceId = settings.getInt(MunicipalActivation.DEVICE_ID, 0);
		String device = deviceId > 0 ? Integer.toString(deviceId) : null;
		text(R.id.dashboard_account).setText(account);
		text(R.id.account_number).setText(account);
		text(R.id.dashboard_device).setText(device == null ? getText(R.string.ux_unknown_number) : device);
		text(R.id.account_device).setText(device == null ? getText(R.string.ux_unknown_number) : device);
		allowCopy(R.id.dashboard_copy_account, R.string.ux_copy_account, account);
		allowCopy(R.id.dashboard_copy_device, R.string.ux_copy_device, device);
	}

	/**
	 * A null value makes the tile unfocusable, unclickable and without description. Otherwise a
	 * click copies the value, with a toast only below Android 13, since Android 13 and later show
	 * their own clipboard confirmation.
	 */
	private void allowCopy(int tile, int title, @Nullable String value) {
		View view = findViewById(tile);
		view.setFocusable(value != null);
		view.setContentDescription(value == null ? null : getString(title) + " " + value);
		if (value == null) {
			view.setOnClickListener(null);
			view.setClickable(false);
		} else {
			view.setOnClickListener(button -> {
				var clipboard = getSystemService(ClipboardManager.class);
				if (clipboard == null) {
					return;
				}
				clipboard.setPrimaryClip(ClipData.newPlainText(getString(title), value));
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					showMessage(R.string.ux_copied_number);
				}
			});
		}
	}

	/**
	 * Adds a "dashboard" path segment to the stored server URL; a toast appears when no app can
	 * open it.
	 */
	private void openAccount() {
		Uri account = Uri.parse(server).buildUpon().appendPath("dashboard").build();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, account));
		} catch (ActivityNotFoundException ignored) {
			showMessage(R.string.dashboard_account_open_failed);
		}
	}

	/**
	 * With no active SIMs, a single placeholder row explains either that none were found or that
	 * phone-state permission is missing. Otherwise the rows follow a copy of the list sorted by
	 * slot.
	 */
	private List<StatusRow> simRows(List<SubscriptionInfo> activeSims) {
		List<StatusRow> rows = new ArrayList<>();
		if (activeSims.isEmpty()) {
			String message = getString(GatewayDiagnostics.canReadPhoneState(this)
							? R.string.dashboard_sim_none
							: R.string.municipal_sim_permission);
			rows.add(new StatusRow(message, "", "", R.color.municipal_secondary));
			return rows;
		}
		List<SubscriptionInfo> ordered = new ArrayList<>(activeSims);
		ordered.sort(Comparator.comparingInt(SubscriptionInfo::getSimSlotIndex));
		for (SubscriptionInfo sim : ordered) {
			int serviceState = GatewayDiagnostics.serviceState(this, sim.getSubscriptionId());
			int status = R.string.dashboard_sim_unknown;
			int color = R.color.municipal_secondary;
			// In service is registered (accent); any other non-negative state is disconnected
			// (warning); a negative state leaves unknown (secondary).
			if (serviceState == ServiceState.STATE_IN_SERVICE) {
				status = R.string.dashboard_sim_registered;
				color = R.color.municipal_accent;
			} else if (serviceState >= 0) {
				status = R.string.dashboard_sim_disconnected;
				color = R.color.dashboard_warning;
			}
			// Slot indexes are zero-based, so slot 0 is labelled as SIM 1.
			String title = getString(R.string.municipal_sim_slot, sim.getSimSlotIndex() + 1);
			rows.add(new StatusRow(title, "", getString(status), color));
		}
		return rows;
	}

	/**
	 * Shows up to four latest log entries. The detail is the time plus the SIM slot when the slot
	 * is known (0 or more), and the color comes from the result: sent is accent, failed or partial
	 * is warning.
	 */
	private void renderActivity() {
		List<StatusRow> rows = new ArrayList<>();
		for (MunicipalSmsLog.Entry entry : MunicipalSmsLog.latest(this, 4)) {
			String detail = formatTime(entry.time);
			if (entry.slot >= 0) {
				detail = getString(R.string.dashboard_sim_summary, detail,
								getString(R.string.municipal_sim_slot, entry.slot + 1));
			}
			int color = R.color.municipal_secondary;
			if (entry.result == R.string.activity_sent) {
				color = R.color.municipal_accent;
			} else if (entry.result == R.string.activity_failed
							|| entry.result == R.string.activity_partial) {
				color = R.color.dashboard_warning;
			}
			rows.add(new StatusRow(getString(entry.kind.label), detail,
							getString(entry.result), color));
		}
		// An empty log still shows one muted placeholder row.
		if (rows.isEmpty()) {
			rows.add(new StatusRow(getString(R.string.dashboard_activity_empty),
							"", "", R.color.dashboard_muted));
		}
		renderRows(R.id.dashboard_activity_rows, rows);
	}

	/**
	 * Rows are compared with the list kept in the layout's tag. StatusRow is a record, so equal
	 * field values skip the rebuild on each five-second refresh.
	 */
	private void renderRows(int layout, List<StatusRow> rows) {
		LinearLayout list = findViewById(layout);
		if (rows.equals(list.getTag())) {
			return;
		}
		list.setTag(rows);
		list.removeAllViews();
		for (StatusRow row : rows) {
			LinearLayout line = new LinearLayout(this);
			line.setBaselineAligned(false);
			line.setGravity(Gravity.CENTER_VERTICAL);
			// 6 dp converted to pixels for the current screen density.
			int padding = Math.round(getResources().getDisplayMetrics().density * 6);
			line.setPadding(0, padding, 0, padding);

			LinearLayout text = new LinearLayout(this);
			text.setOrientation(LinearLayout.VERTICAL);
			// Rows with a status get a bold title in the normal text color. Status-less rows, such
			// as placeholders, draw the title in the row's own color.
			boolean bold = !row.status().isEmpty();
			text.addView(rowText(row.title(),
							bold ? R.color.municipal_text : row.color(), bold));
			if (!row.detail().isEmpty()) {
				text.addView(rowText(row.detail(), R.color.municipal_secondary, false));
			}
			line.addView(text, new LinearLayout.LayoutParams(
							0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			if (!row.status().isEmpty()) {
				TextView status = rowText(row.status(), row.color(), true);
				status.setBackgroundResource(row.color() == R.color.municipal_accent
								? R.drawable.municipal_ux_status_on
								: R.drawable.municipal_ux_status_off);
				status.setPaddingRelative(padding * 2, padding / 2, padding * 2, padding / 2);
				// The status badge may use up to half the screen width, but never less than 100
				// px.
				status.setMaxWidth(Math.max(100, getResources().getDisplayMetrics().widthPixels / 2));
				line.addView(status);
			}
			list.addView(line);
		}
	}

	/**
	 * Plain row label at 14 sp in the given color resource, optionally bold.
	 */
	private TextView rowText(String value, int color, boolean bold) {
		TextView text = new TextView(this);
		text.setText(value);
		text.setTextSize(14);
		text.setTextColor(getColor(color));
		if (bold) {
			text.setTypeface(text.getTypeface(), Typeface.BOLD);
		}
		return text;
	}

	private void copyDiagnostics() {
		// Renders first so the TextViews read below hold current values.
		renderStatus();
		var battery = GatewayDiagnostics.battery(this);
		List<String> lines = new ArrayList<>();
		lines.add(getString(R.string.municipal_name));
		lines.add(getString(R.string.dashboard_version, "4.0.11"));
		lines.add(getString(R.string.dashboard_android_version, Build.VERSION.RELEASE));
		lines.add(getString(R.string.dashboard_checks_model, Build.MODEL));
		lines.add(connection.getText().toString());
		lines.add(lastContact.getText().toString());
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.municipal_internet), internetStatus.getText()));
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(chargingLabel(battery)), batteryLevel(battery)));
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.municipal_sms), smsStatus.getText()));
		// Worked out again here rather than read from the switch, so a blocked permission gets its
		// own wording in the copy.
		int incomingStatus;
		if (!MunicipalActivation.isActive(this)) {
			incomingStatus = R.string.dashboard_activation_off;
		} else if (!settings.getBoolean("PREF_MUNICIPAL_SYNC_RECEIVED", false)) {
			incomingStatus = R.string.dashboard_checks_incoming_off;
		} else if (hasPermission(Manifest.permission.RECEIVE_SMS)) {
			incomingStatus = R.string.dashboard_checks_incoming_on;
		} else {
			incomingStatus = R.string.dashboard_checks_incoming_blocked;
		}
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.dashboard_checks_incoming), getString(incomingStatus)));
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.municipal_battery), batteryStatus.getText()));
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.dashboard_checks_service),
						text(R.id.dashboard_service_status).getText()));
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.dashboard_checks_alerts),
						text(R.id.dashboard_alerts_status).getText()));
		lines.add(getString(R.string.dashboard_sim_summary,
						getString(R.string.dashboard_rcs_title),
						text(R.id.dashboard_rcs_status).getText()));
		// SIM rows are rebuilt from a fresh SIM query rather than taken from the displayed list.
		for (StatusRow row : simRows(GatewayDiagnostics.activeSims(this))) {
			lines.add(row.status().isEmpty() ? row.title()
							: getString(R.string.dashboard_sim_summary, row.title(), row.status()));
		}
		var clipboard = getSystemService(ClipboardManager.class);
		// Without a clipboard service nothing is copied and no message is shown.
		if (clipboard == null) {
			return;
		}
		clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.municipal_diagnostics),
						TextUtils.join("\n", lines)));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			showMessage(R.string.dashboard_diagnostics_copied);
		}
	}

	/**
	 * Permission is checked before emptiness, so an unreadable SIM list reads as a permission
	 * issue. Each SIM is named by display name, then carrier name, then slot number alone, in the
	 * order GatewayDiagnostics returns them, unlike simRows which sorts by slot.
	 */
	private String simSummary(List<SubscriptionInfo> activeSims) {
		if (!GatewayDiagnostics.canReadPhoneState(this)) {
			return getString(R.string.municipal_sim_permission);
		}
		if (activeSims.isEmpty()) {
			return getString(R.string.municipal_sim_missing);
		}
		List<String> names = new ArrayList<>();
		for (SubscriptionInfo sim : activeSims) {
			CharSequence name = sim.getDisplayName();
			if (TextUtils.isEmpty(name)) {
				name = sim.getCarrierName();
			}
			names.add(TextUtils.isEmpty(name)
					? getString(R.string.municipal_sim_slot, sim.getSimSlotIndex() + 1)
					: getString(R.string.municipal_sim_name, sim.getSimSlotIndex() + 1, name));
		}
		return TextUtils.join("\n", names);
	}

	/**
	 * Falls back to the app details page when no activity handles the notification settings
	 * intent.
	 */
	private void openStatusNotificationSettings() {
		try {
			startActivity(GetCampaignsService.municipalStatusSettings(this));
		} catch (ActivityNotFoundException exception) {
			openAppSettings();
		}
	}

	/**
	 * Opens the system details page for this package.
	 */
	private void openAppSettings() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", getPackageName(), null)));
	}

	private void showMessage(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	private void disconnect() {
		// Disabled while the request runs to prevent repeated sign-outs; disconnectFailed turns it
		// back on.
		disconnect.setEnabled(false);
		Common.getWebService(server).signOut(Common.getAndroidId(this), userId).enqueue(new Callback<>() {
			@Override
			public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
				JsonResponse body = response.body();
				if (!response.isSuccessful() || body == null || !Boolean.TRUE.equals(body.getSuccess())) {
					disconnectFailed();
					return;
				}
				// Local data is wiped only after the server confirms sign-out; any failure keeps
				// the session and all settings.
				settings.edit()
								.remove("PREF_USER_ID")
								.remove("PREF_SERVER")
								.remove("PREF_MUNICIPAL_SYNC_RECEIVED")
								.remove("PREF_SERVICE_RUNNING")
								.apply();
				MissedCallReplies.clear(MunicipalActivity.this);
				CallFollowupSms.clear(MunicipalActivity.this);
				GatewayHealthAlerts.clear(MunicipalActivity.this);
				ForwardReceivedMessages.clear(MunicipalActivity.this);
				MunicipalAccount.clear(MunicipalActivity.this);
				MunicipalActivation.clear(MunicipalActivity.this);
				MunicipalSmsLog.clear(MunicipalActivity.this);
				// The campaign service is stopped after the data is cleared, then login replaces
				// this screen.
				stopService(new Intent(MunicipalActivity.this, GetCampaignsService.class));
				openLogin();
			}

			@Override
			public void onFailure(Call<JsonResponse> call, Throwable throwable) {
				disconnectFailed();
			}
		});
	}

	private void disconnectFailed() {
		disconnect.setEnabled(true);
		showMessage(R.string.municipal_disconnect_error);
	}

	/**
	 * finish keeps this screen out of the back stack, so Back from login does not return to it.
	 */
	private void openLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * One displayed line: title, optional detail, optional status badge and a color resource id.
	 * Its record equality is what lets renderRows skip rebuilds, and the color also decides
	 * simsReady and the badge background.
	 */
	private record StatusRow(String title, String detail, String status, int color) {
	}
}
