/*
 * Runs the login screen. onCreate registers it for authentication and service-connected callbacks,
 * then reads the starting intent. login() checks the fields, the service connection and the stored
 * server settings, resets the session, calls connect and then login on the communication service,
 * and shows the loading dialog. Authentication events come through notifyEvent, move to the UI
 * thread and, in onAuthenticationEvent, either open the home screen through showNextScreen, keep
 * the user here with a status dialog, or update the loading text. The flags loginInProgress,
 * logoutRequested, nextScreenStarted and nextScreenPending tie these paths together, so the home
 * screen opens at most once per login and only after the EULA.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.listeners.AuthenticationFlowListener;
import com.library.voaltecoreui.listeners.SytetixServiceConnectedListener;
import com.library.voaltecoreui.managers.SytetixNotificationManager;
import com.library.voaltecoreui.managers.UiAuthenticationNotificationManager;
import com.library.voaltecoreui.ui.ReconnectNotificationLinearLayout;
import com.library.voaltecoreui.ui.SettingsPinAccessDialog;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.comunication.CommunicationService;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Login screen.
 * 
 * The user enters a user name and a password; the login button hands the server settings stored
 * in the preferences and the credentials to the communication service (connect, then login). The
 * service's authentication events then decide: 10001 opens the home screen, an event for which the
 * configuration shows the login screen (invalid credentials, server not found, ...) keeps the user
 * here with its message. Progress events are shown while the login runs.
 * 
 * The screen also shows the event code (extra "loginEventCode") or message ("intentMessage") it
 * was started with, clears the fields after a logout (extra "sytetixLogout") and passes the data
 * URI it was started with on to the home screen.
 * 
 * The server settings come from an auto configuration file, fetched and stored by
 * {@link AutoConfigAsyncTask}; this screen is the only writer of those preferences.
 */
public abstract class LoginActivity extends Activity implements AuthenticationFlowListener, SytetixServiceConnectedListener {

	private static final String SOURCE = LoginActivity.class.getSimpleName();

	/**
	 * Timeouts of the auto configuration request, in milliseconds.
	 */
	private static final int AUTO_CONFIG_TIMEOUT = 15000;

	/**
	 * Configuration types of the service: 1 closes the XMPP connection a while after the app went
	 * to the background (push messages wake it), 3 keeps it open holding wifi and cpu locks.
	 */
	private static final int CONFIGURATION_TYPE_DISABLE_XMPP = 1;
	private static final int CONFIGURATION_TYPE_ENABLE_LOCKS = 3;

	/*
	 * User interface
	 */
	protected TextView tvCopyrights;
	protected View ivSytetixAppLogo;
	protected EditText etUsername;
	protected EditText etPassword;
	private Button btnLogin;
	private ReconnectNotificationLinearLayout linearLayoutNotification;
	private SettingsPinAccessDialog settingsDialog;

	/**
	 * Shown while the communication service is not connected yet; set by the subclass.
	 */
	protected String waitingForCustomMessage;

	/**
	 * Set first in onCreate because checkNewVersion, login(), notConfigured and
	 * saveAutoConfiguration all read or write through it.
	 */
	protected SytetixCoreSharedPreferences sharedPreferences;

	/**
	 * True when the app runs for the first time after an install or update.
	 */
	protected boolean isNewVersion;

	/**
	 * True while the EULA screen, started by the subclass, waits to be accepted. The home screen
	 * is opened only after that.
	 */
	protected boolean showEULAScreen;

	/*
	 * Values of the auto configuration, filled in by AutoConfigAsyncTask.parseResponse and stored
	 * by it in the preferences.
	 */
	protected String domain;
	protected String httpDomain;
	protected String server;
	protected String xmppPort;
	protected String httpPort;
	protected String pdsUrl;
	protected boolean hasPinLock;
	/**
	 * Minutes.
	 */
	protected int pinLockIdleTime;
	/**
	 * Keeps this default unless parseResponse overwrites it; saveAutoConfiguration stores whatever
	 * value the field holds at that moment.
	 */
	protected boolean bypassAppPinWhenDevicePin = true;
	/**
	 * Milliseconds.
	 */
	protected int xmppDisconnectTime;
	protected boolean useXmppBom;
	protected boolean eventWakesScreen = true;
	protected boolean startGcm;
	/**
	 * Seconds.
	 */
	protected int vmeTextLedOffInterval = 3;

	/*
	 * Login state
	 */
	private boolean loginInProgress;
	/**
	 * Taken from the sytetixLogout extra and cleared by login(). While it is true, a
	 * LOGIN_SUCCESSFUL event or an already logged-in service does not open the home screen.
	 */
	private boolean logoutRequested;
	/**
	 * Stops showNextScreen from starting the home screen twice; readIntent and login() reset it so
	 * a later success can open it again.
	 */
	private boolean nextScreenStarted;
	/**
	 * Set when a login succeeded while the EULA was still unaccepted; onResume calls
	 * showNextScreen again once isEulaPending turns false.
	 */
	private boolean nextScreenPending;
	/**
	 * Records that the row shows the waiting message, so connected() hides only a row that
	 * onResume put up.
	 */
	private boolean waitingForService;
	/**
	 * Both texts are applied in onPrepareDialog on every showDialog, because the activity keeps
	 * and reuses a dialog once it is created.
	 */
	private String statusMessage = "";
	private String loadingMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupUi, whose findViewById calls would otherwise return
		// null.
		setContentView(R.layout.login_screen);

		sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
		setupUi();
		isNewVersion = checkNewVersion();

		// Removed again in onDestroy, not onPause, so events and connects are still handled while
		// another screen covers this one.
		UiAuthenticationNotificationManager.getInstance().addAuthenticationFlowListener(this);
		SytetixCoreApp.getInstance().addSytetixServiceConnectedListener(this);

		// Comes last because readIntent uses the views from setupUi (fields and notification row).
		readIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance re-reads the extras, so a logout or message sent to a running login
		// screen is still applied.
		readIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SytetixCoreApp.setInForeground(true, getClass());

		// Only when the subclass supplied a message: no service yet and a message set puts the
		// message in the row until connected() clears it.
		if (!SytetixCoreApp.getInstance().isCommunicationServiceConnected() && !TextUtils.isEmpty(waitingForCustomMessage)) {
			waitingForService = true;
			showNotificationMessage(waitingForCustomMessage);
		}

		// The EULA was accepted while a login had already succeeded.
		if (nextScreenPending && !isEulaPending()) {
			showNextScreen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SytetixCoreApp.setInForeground(false, getClass());
	}

	@Override
	protected void onDestroy() {
		UiAuthenticationNotificationManager.getInstance().removeAuthenticationFlowListener(this);
		SytetixCoreApp.getInstance().removeSytetixServiceConnectedListener(this);
		super.onDestroy();
	}

	private void setupUi() {
		tvCopyrights = (TextView) findViewById(R.id.text_view_copyrights);
		ivSytetixAppLogo = findViewById(R.id.image_view_app_logo);
		etUsername = (EditText) findViewById(R.id.edit_text_username);
		etPassword = (EditText) findViewById(R.id.edit_text_password);
		btnLogin = (Button) findViewById(R.id.button_login);
		linearLayoutNotification = (ReconnectNotificationLinearLayout) findViewById(R.id.layout_include_notification_row);

		tvCopyrights.setText(getString(R.string.sytetix_inc) + ". " + getString(R.string.all_rights_reserved));

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		// The keyboard's done/go action on the password logs in as the button does.
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					login();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Reads what the starter of this screen passed: a logout, a message or the event code that
	 * brought the user here.
	 */
	private void readIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Every new start may lead to a new home screen, even if an earlier one was started from
		// this instance.
		nextScreenStarted = false;
		logoutRequested = intent.getBooleanExtra("sytetixLogout", false);
		String message = intent.getStringExtra("intentMessage");
		// -1 means no event code was passed; any other value is shown in the notification row.
		int eventCode = intent.getIntExtra("loginEventCode", -1);

		if (logoutRequested) {
			Logger.debug(SOURCE, "Started after logout");
			clearFields(shouldClearUserNameField());
			// The next login may be another user, whose password decrypts the messages.
			SytetixCoreApp.getInstance().stopDecryptionManager();
		}

		// An explicit message takes priority, so the event code is ignored when both extras are
		// present.
		if (!TextUtils.isEmpty(message)) {
			showNotificationMessage(message);
		} else if (eventCode != -1) {
			Logger.debug(SOURCE, "Started for event " + eventCode);
			showNotificationEvent(eventCode);
		}
	}

	/**
	 * Whether the user name is cleared with the password after a logout.
	 */
	protected boolean shouldClearUserNameField() {
		// Subclasses override this to keep the user name after a logout; the password is always
		// cleared.
		return true;
	}

	private void clearFields(boolean clearUserName) {
		etPassword.setText("");
		if (clearUserName) {
			etUsername.setText("");
		}
	}

	/**
	 * Starts a login with the entered user name and password and the stored server settings.
	 * 
	 * @return true if the login was handed to the communication service
	 */
	protected boolean login() {
		// Only the user name is trimmed; the password is passed exactly as typed, spaces included.
		String username = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			Logger.debug(SOURCE, "login() without user name or password");
			return false;
		}

		SytetixCoreApp app = SytetixCoreApp.getInstance();
		// The checks run in order: empty fields, then service, then configuration, and each
		// returns false without touching the session.
		if (!app.isCommunicationServiceConnected()) {
			Logger.error(SOURCE, "login() communication service not connected");
			// Asks for the service again; it tells connected() when it is there.
			app.getCommunicationService();
			// The reachability dialog tells the user; the login must be started again once the
			// service is there.
			showDialog(SytetixCoreConstants.SHOW_REACHABILITY_DIALOG);
			return false;
		}

		if (notConfigured()) {
			Logger.error(SOURCE, "login() server settings missing");
			showMissingConfigurationScreen();
			return false;
		}

		// Fetched only after the connection check, so the service is known to be bound here.
		CommunicationService communicationService = app.getCommunicationService();

		// A fresh session: nothing of the last user stays, the user logged in by hand and starts
		// available.
		app.clearDataBeforeLogin();
		app.stopDecryptionManager();
		app.resetAutoLogin();
		app.resetAppLayerDisconnectCode();
		// Both the app's own presence and the presence the service sends at login are set to
		// available.
		Helper.setPresence(SytetixPresence.AVAILABLE);
		communicationService.setPresenceAtLogin(SytetixPresence.AVAILABLE.getPresenceId());

		// Push is used only where the device has the push services; without them the app keeps its
		// XMPP link and maps the device without push.
		boolean gcmEnabled = sharedPreferences.getBoolean("SytetixEnableGCM", false)
				&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
		communicationService.setGcmEnabled(gcmEnabled);

		try {
			// The five required settings are non-empty after notConfigured; pdsUrl may still be
			// "". The configuration type follows gcmEnabled: true gives 1, false gives 3. A
			// missing tickle timer or disconnect time is passed as 0.
			communicationService.connect(sharedPreferences.getString("domain", ""),
					sharedPreferences.getString("server", ""),
					sharedPreferences.getString("xmppPort", ""),
					sharedPreferences.getString("httpDomain", ""),
					sharedPreferences.getString("httpPort", ""),
					sharedPreferences.getString("pdsUrl", ""),
					app.getConfiguration().getApplicationType(),
					sharedPreferences.getInt("key_preferences_server_tickle_timer", 0),
					gcmEnabled ? CONFIGURATION_TYPE_DISABLE_XMPP : CONFIGURATION_TYPE_ENABLE_LOCKS,
					sharedPreferences.getInt("SytetixXmppDisconnectTime", 0),
					sharedPreferences.getBoolean("SytetixUseXmppBom", false));
		} catch (Exception e) {
			// A failing connect leaves every flag as it was and shows no dialog; only the log
			// records it.
			Logger.exception(SOURCE, e);
			return false;
		}

		Logger.debug(SOURCE, "login() " + username);
		logoutRequested = false;
		nextScreenStarted = false;
		// Set before the service call because only while it is true do failure events open the
		// status dialog and progress events update the loading dialog.
		loginInProgress = true;
		communicationService.login(username, password);

		// The loading dialog starts with the connecting text; progress events replace it later.
		loadingMessage = getString(R.string.connecting);
		showDialog(SytetixCoreConstants.SHOW_LOADING_DIALOG);
		return true;
	}

	/**
	 * True while a server setting needed to log in is missing.
	 */
	protected boolean notConfigured() {
		// pdsUrl is not among the required settings, so an empty one does not stop a login.
		return TextUtils.isEmpty(sharedPreferences.getString("domain", ""))
				|| TextUtils.isEmpty(sharedPreferences.getString("server", ""))
				|| TextUtils.isEmpty(sharedPreferences.getString("xmppPort", ""))
				|| TextUtils.isEmpty(sharedPreferences.getString("httpDomain", ""))
				|| TextUtils.isEmpty(sharedPreferences.getString("httpPort", ""));
	}

	protected void showMissingConfigurationScreen() {
		startActivity(new Intent(this, MissingConfigurationActivity.class));
	}

	/**
	 * Counts taps; the third quick one asks for the settings PIN.
	 */
	protected void checkForSettingsPIN() {
		// Created once and kept, so its tap count survives between calls.
		if (settingsDialog == null) {
			settingsDialog = new SettingsPinAccessDialog(this);
		}
		settingsDialog.checkForSettingsDisplay();
	}

	/**
	 * Compares the installed version code with the one stored at the last start, and stores the
	 * installed one.
	 */
	private boolean checkNewVersion() {
		// A failed package lookup leaves -1, which equals the default for a never-stored code, so
		// that case reports no new version on a first start.
		int versionCode = -1;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.exception(SOURCE, e);
		}
		int storedVersionCode = sharedPreferences.getInt("SytetixVersionCode", -1);
		// Example: stored 12, installed 13: 13 is committed and true returned; the next start
		// compares 13 with 13 and returns false.
		if (storedVersionCode != versionCode) {
			Logger.debug(SOURCE, "New version " + versionCode + ", was " + storedVersionCode);
			sharedPreferences.commitInt("SytetixVersionCode", versionCode);
			return true;
		}
		return false;
	}

	/*
	 * Events
	 */

	/**
	 * Authentication events of the service; they arrive on a binder thread.
	 */
	@Override
	public void notifyEvent(SytetixEvent event) {
		// Only the int code is carried into the Runnable, so the event object is not used on the
		// UI thread.
		final int eventCode = event.getEventCode();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onAuthenticationEvent(eventCode);
			}
		});
	}

	private void onAuthenticationEvent(int eventCode) {
		Logger.debug(SOURCE, "onAuthenticationEvent " + eventCode);
		if (eventCode == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
			loginInProgress = false;
			removeDialog(SytetixCoreConstants.SHOW_LOADING_DIALOG);
			hideNotification();
			// Right after a logout a late success of the old session is no reason to leave.
			if (!logoutRequested) {
				showNextScreen();
			}
			return;
		}

		// The row is updated first because getNotificationText below reads the text the row now
		// shows for this code.
		showNotificationEvent(eventCode);

		if (SytetixCoreApp.getInstance().getConfiguration().showLoginScreen(eventCode)) {
			// The login failed or the user is logged out: the user stays here.
			removeDialog(SytetixCoreConstants.SHOW_LOADING_DIALOG);
			// The user name is cleared only for a successful logout and only if the subclass
			// allows it; every other login-screen event clears the password alone.
			clearFields(eventCode == SytetixEventAuthentication.LOGOUT_SUCCESSFUL && shouldClearUserNameField());
			// The status dialog appears only for a login started here; events of a session this
			// screen did not start only change the row.
			if (loginInProgress) {
				loginInProgress = false;
				statusMessage = getNotificationText();
				showDialog(SytetixCoreConstants.SHOW_DIALOG_STATUS);
			}
		} else if (loginInProgress) {
			String progress = getNotificationText();
			if (!TextUtils.isEmpty(progress)) {
				loadingMessage = progress;
				showDialog(SytetixCoreConstants.SHOW_LOADING_DIALOG);
			}
		}
	}

	@Override
	public void connected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (waitingForService) {
					waitingForService = false;
					hideNotification();
				}
				// The service may have logged in by itself.
				if (!logoutRequested && SytetixCoreApp.getInstance().getCommunicationService().getServiceState() == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
					showNextScreen();
				}
			}
		});
	}

	private boolean isEulaPending() {
		// The EULA blocks the home screen only if the subclass raised showEULAScreen and
		// sytetixEULAAccepted is not yet stored as true.
		return showEULAScreen && !sharedPreferences.getBoolean("sytetixEULAAccepted", false);
	}

	/**
	 * After a successful login: the home screen, once the EULA is accepted. The PIN lock is asked
	 * for by the screens themselves when they resume.
	 */
	private void showNextScreen() {
		if (nextScreenStarted) {
			return;
		}
		// Remembers the success instead of dropping it; onResume picks it up after the EULA screen
		// returns.
		if (isEulaPending()) {
			nextScreenPending = true;
			return;
		}
		nextScreenPending = false;
		nextScreenStarted = true;

		SytetixCoreApp app = SytetixCoreApp.getInstance();
		CommunicationService communicationService = app.getCommunicationService();
		Logger.setUserName(communicationService.getUsername());
		// The decryption manager gets the password the service logged in with, which login() and
		// readIntent stopped for the previous user.
		app.startDecryptionManager(communicationService.getPassword());

		Intent intent = new Intent(this, app.getConfiguration().getHomeScreen());
		// CLEAR_TOP makes an existing home screen instance come forward with the activities above
		// it closed, instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A link the app was opened with is acted on by the home screen.
		intent.setData(getIntent().getData());
		startActivity(intent);
		// The login screen finishes so Back from the home screen does not return to it.
		finish();
	}

	/*
	 * Notification row
	 */

	private void showNotificationEvent(int eventCode) {
		// Each row helper does nothing when the layout has no notification row.
		if (linearLayoutNotification != null) {
			linearLayoutNotification.setReconnectEventCode(eventCode);
			// Helper decides from the event code whether the row is visible at all.
			linearLayoutNotification.setVisibility(Helper.getReconnectNotificationVisibility(eventCode));
		}
	}

	private void showNotificationMessage(String message) {
		if (linearLayoutNotification != null) {
			linearLayoutNotification.setNotificationText(message);
			linearLayoutNotification.setVisibility(View.VISIBLE);
		}
	}

	private void hideNotification() {
		if (linearLayoutNotification != null) {
			linearLayoutNotification.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads back the text the row is displaying, or "" when the row or its message view is
	 * missing.
	 */
	private String getNotificationText() {
		String text = "";
		if (linearLayoutNotification != null) {
			TextView tvMessage = (TextView) linearLayoutNotification.findViewById(R.id.notification_text_message);
			if (tvMessage != null) {
				text = tvMessage.getText().toString();
			}
		}
		return text;
	}

	/*
	 * Dialogs
	 */

	/**
	 * Dialog 1 tells why a login failed, 2 that the service cannot be reached, 3 shows the
	 * progress of a running login.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SytetixCoreConstants.SHOW_DIALOG_STATUS:
			dialog = createMessageDialog(statusMessage);
			break;
		case SytetixCoreConstants.SHOW_REACHABILITY_DIALOG:
			dialog = createMessageDialog(getString(R.string.reachability_message));
			break;
		case SytetixCoreConstants.SHOW_LOADING_DIALOG:
			dialog = createLoadingDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The message is reapplied here because onCreateDialog runs only on the first showDialog
		// for an id.
		if (id == SytetixCoreConstants.SHOW_DIALOG_STATUS) {
			((AlertDialog) dialog).setMessage(statusMessage);
		} else if (id == SytetixCoreConstants.SHOW_LOADING_DIALOG) {
			((ProgressDialog) dialog).setMessage(loadingMessage);
		}
	}

	private Dialog createMessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancelable and dismissed by OK; the dialog is kept by the activity, so its text is
		// refreshed in onPrepareDialog.
		builder.setMessage(message).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	private Dialog createLoadingDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage(loadingMessage);
		// Back cancels the running login.
		dialog.setCancelable(true);
		// A touch outside does not cancel, so only Back or a finished login removes the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Logger.debug(SOURCE, "Login cancelled");
				// The flag is cleared before the service is told to cancel, so later events of
				// that attempt neither open the status dialog nor update the loading text.
				loginInProgress = false;
				SytetixCoreApp.getInstance().getCommunicationService().cancelLogin();
			}
		});
		return dialog;
	}

	/*
	 * Auto configuration
	 */

	/**
	 * Stores what parseResponse read, under the keys their readers use, and hands the values
	 * that are read only once to their managers.
	 */
	private void saveAutoConfiguration() {
		// These are the keys login() and notConfigured read; each commit writes synchronously on
		// the task's worker thread.
		sharedPreferences.commitString("domain", domain);
		sharedPreferences.commitString("httpDomain", httpDomain);
		sharedPreferences.commitString("server", server);
		sharedPreferences.commitString("xmppPort", xmppPort);
		sharedPreferences.commitString("httpPort", httpPort);
		sharedPreferences.commitString("pdsUrl", pdsUrl);

		sharedPreferences.commitBoolean("SytetixHasPinLock", hasPinLock);
		sharedPreferences.commitInt("SytetixPinLockIdleTime", pinLockIdleTime);
		sharedPreferences.commitBoolean("VoaltebypassAppPin", bypassAppPinWhenDevicePin);

		// Read by login() on every attempt, so new values take effect with the next connect.
		sharedPreferences.commitInt("SytetixXmppDisconnectTime", xmppDisconnectTime);
		sharedPreferences.commitBoolean("SytetixUseXmppBom", useXmppBom);
		sharedPreferences.commitBoolean("SytetixEnableGCM", startGcm);

		sharedPreferences.commitBoolean("SytetixEventWakesScreen", eventWakesScreen);
		// The key SytetixNotificationManager reads the text LED interval from.
		sharedPreferences.commitInt("SytetixTextLEDOffIntervalSec", vmeTextLedOffInterval);
		// The notification manager read its preferences when it was created.
		SytetixNotificationManager.getInstance().setEventWakesScreen(eventWakesScreen);
		SytetixNotificationManager.getInstance().setVmeTextLedOffTimeSecs(vmeTextLedOffInterval);
	}

	/**
	 * Fetches the auto configuration file and stores its values. execute() takes what
	 * getServerUrlString needs to build the address. The result is 0 when the configuration was
	 * stored, -1 when it could not be fetched or read.
	 */
	protected abstract class AutoConfigAsyncTask extends AsyncTask<String, Void, Integer> {

		/**
		 * The https address of the configuration file.
		 */
		protected abstract String getServerUrlString(String... params);

		/**
		 * Reads the configuration into the fields of the login screen.
		 */
		protected abstract void parseResponse(JSONObject jsonObject) throws JSONException;

		@Override
		protected Integer doInBackground(String... params) {
			// Runs on a worker thread; parseResponse and saveAutoConfiguration also run here and
			// write the activity's fields from that thread.
			String serverUrl = getServerUrlString(params);
			Logger.debug(SOURCE, "Auto configuration from " + serverUrl);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(serverUrl).openConnection();
				// The connect and read timeouts are each 15000 ms and apply separately.
				connection.setConnectTimeout(AUTO_CONFIG_TIMEOUT);
				connection.setReadTimeout(AUTO_CONFIG_TIMEOUT);
				connection.setRequestMethod("GET");

				int status = connection.getResponseCode();
				// Any status other than 200 is a failure and leaves the stored configuration
				// unchanged.
				if (status != HttpURLConnection.HTTP_OK) {
					Logger.error(SOURCE, "Auto configuration failed with status " + status);
					return -1;
				}

				// Parsing comes before saving, so malformed JSON throws before anything is
				// written, though parseResponse may already have changed some fields.
				parseResponse(new JSONObject(readBody(connection.getInputStream())));
				saveAutoConfiguration();
				return 0;
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
				return -1;
			} finally {
				// Runs on every path, the early -1 return included.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The result is only logged; the screen itself is not updated.
			if (result == 0) {
				Logger.info(SOURCE, "Auto configuration stored");
			} else {
				Logger.error(SOURCE, "Auto configuration not stored");
			}
		}

		private String readBody(InputStream inputStream) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = inputStream.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
			} finally {
				inputStream.close();
			}
			// The body is decoded once all bytes are collected, so a multi-byte UTF-8 character
			// split across two 4096-byte reads is still decoded correctly.
			return body.toString("UTF-8");
		}
	}
}
