/*
 * Login screen that adds server auto-configuration, EULA gating, PIN-lock setup and username
 * persistence to the base login flow. A server host from an intent extra, or the saved host after
 * an app update, starts AutoConfigServerAsyncTask. That task fetches a versioned JSON file and
 * fills the base class's configuration fields, and a failed fetch shows dialog 4. If the EULA is
 * not yet accepted, EulaSytetixMeActivity is launched for result. The EULA result, each resume and
 * each finished fetch call showPinLockScreen to force initial PIN setup when needed. The username
 * is kept in shared preferences and put back into the field on resume and after logout.
 */
package com.sytetix.voalteme.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;

import com.library.voaltecoreui.activity.LoginActivity;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Logger;
import com.sytetix.voalteme.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSytetixMeActivity extends LoginActivity implements View.OnClickListener {
	private static final String SOURCE = LoginSytetixMeActivity.class.getSimpleName();

	private KeyguardManager km;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launch intent is checked on every creation, and later intents are checked through
		// onNewIntent.
		checkForAutoConfig(getIntent());

		tvCopyrights.setTextColor(0xff000000);
		ivSytetixAppLogo.setOnClickListener(this);
		km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		waitingForCustomMessage = getString(R.string.waiting_for_service);
		etUsername.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is saved at once, so onResume can prefill whatever was last typed.
				sharedPreferences.commitString("sytetixLoginUsername", etUsername.getText().toString());
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// This works on the passed intent directly, so it does not depend on setIntent having run
		// first.
		checkForAutoConfig(intent);
		setIntent(intent);
		super.onNewIntent(intent);
	}

	private void checkForAutoConfig(Intent intent) {
		Logger.debug(SOURCE, "checkForAutoConfig");
		String sytetixServer = null;
		if (intent != null) {
			sytetixServer = intent.getStringExtra("auto_config_server");

			if (!TextUtils.isEmpty(sytetixServer)) {
				Logger.debug(SOURCE, "New AutoConfig from provided server URL" + sytetixServer);
				new AutoConfigServerAsyncTask().execute(sytetixServer);

				// The host is saved so an app update can rerun auto-config without the extra.
				// MainSytetixMeActivity also compares against it to detect a server change.
				sharedPreferences.commitString("sytetixMeServerURL", sytetixServer);
			}
		}
		// The EULA check runs whether or not an auto-config host was given.
		checkForDisplayOfEULA();

		if (TextUtils.isEmpty(sytetixServer)) {
			// A missing configuration takes priority over the update path. On a new version with
			// configuration present, the saved host is reused, or the missing-configuration screen
			// is shown if none was saved.
			if (notConfigured()) {
				showMissingConfigurationScreen();
			} else
				if (isNewVersion) {
				String savedServer = sharedPreferences.getString("sytetixMeServerURL", "");
				if (TextUtils.isEmpty(savedServer)) {
					Logger.debug(SOURCE, "App version update no auto-config URL saved");
					showMissingConfigurationScreen();
				} else {
					Logger.debug(SOURCE, "App version update auto-config using saved server URL");
					new AutoConfigServerAsyncTask().execute(savedServer);
				}
			}
		}
	}

	private void checkForDisplayOfEULA() {
		boolean eulaFlag = sharedPreferences.getBoolean("sytetixEULAAccepted", false);
		if (!eulaFlag) {
			Intent eulaActivity = new Intent(this, EulaSytetixMeActivity.class);
			// Request code 1 is matched in onActivityResult, which continues with the PIN check
			// once the EULA screen closes, whatever its result.
			startActivityForResult(eulaActivity, 1);
			showEULAScreen = true;
		}
	}

	/**
	 * Shows the PIN lock screen if the configuration has the PIN lock set and
	 * the PIN is not set In case the device has PIN and bypass PIN flag is
	 * enabled then the PIN lock is not displyed.
	 */
	private void showPinLockScreen() {
		if (sharedPreferences.getBoolean("SytetixHasPinLock", false)) {
			// Bypass defaults to on, so when no flag is stored, a secure device keyguard is enough
			// to skip the app PIN.
			bypassAppPinWhenDevicePin = sharedPreferences.getBoolean("VoaltebypassAppPin", true);
			if (!(km.isKeyguardSecure() && bypassAppPinWhenDevicePin)) {
				int sytetixPin = sharedPreferences.getInt("sytetixPinLock", -1);
				// -1 is the default read when no PIN is stored, and only in that case is initial
				// PIN setup launched.
				if (sytetixPin == -1) {
					Intent pinLockActivity = new Intent(this, PinLockActivity.class);
					pinLockActivity.putExtra("sytetixExtraPinLockState", SytetixCoreConstants.PinLockActions.INITIAL_PIN_CONFIG);
					startActivity(pinLockActivity);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		prefillUsername();
		// This runs on every resume, so returning from any screen checks again whether a PIN still
		// has to be set.
		showPinLockScreen();
	}

	@Override
	public void notifyEvent(final SytetixEvent event) {
		super.notifyEvent(event);
		switch (event.getEventCode()) {
		case SytetixEventAuthentication.LOGIN_SUCCESSFUL:
			// This writes back the name that login() blanked, so the stored username is kept after
			// a successful login.
			sharedPreferences.commitString("sytetixLoginUsername", etUsername.getText().toString());
			break;
		case SytetixEventAuthentication.LOGOUT_SUCCESSFUL:
			// Prefilling changes views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prefillUsername();
				}
			});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			showPinLockScreen();
		}
	}

	private void prefillUsername() {
		// prefill the stored username
		String username = sharedPreferences.getString("sytetixLoginUsername", "");
		if (!TextUtils.isEmpty(username)) {
			etUsername.setText(username);
			etPassword.requestFocus();
		}
	}

	@Override
	protected boolean shouldClearUserNameField() {
		return false;
	}

	@Override
	protected boolean login() {
		boolean isSuccessful = super.login();
		// The stored name is cleared on every attempt and only LOGIN_SUCCESSFUL writes it back
		// from the field. A failed attempt therefore leaves nothing to prefill unless the field is
		// edited again.
		sharedPreferences.commitString("sytetixLoginUsername", "");
		return isSuccessful;
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alert = super.onCreateDialog(id);
		switch (id) {
		// Id 4 replaces the base dialog with the auto-config error dialog that onPostExecute
		// requests on failure.
		case 4:
			alert = createAutoconfigErrorDialog(this);
			break;
		}
		return alert;
	}

	private Dialog createAutoconfigErrorDialog(LoginSytetixMeActivity loginActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.autoconfig_error_message)).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	private class AutoConfigServerAsyncTask extends AutoConfigAsyncTask {

		@Override
		protected String getServerUrlString(String... params) {
			String serverUrlString = "";
			// Url pattern: <server>/voalteme/iphone/<version>.json
			if (params != null && params.length > 0) {

				// This version string is used when the package info cannot be read.
				String appVersionName = "2.2.0";
				PackageManager pm = LoginSytetixMeActivity.this.getPackageManager();
				if (pm != null) {
					try {
						PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
						appVersionName = pi.versionName;

					} catch (PackageManager.NameNotFoundException e) {
						Logger.error(LoginSytetixMeActivity.SOURCE, "PackageManager.NameNotFoundException");
					}
				}

				// For example, host srv and version name 3.1.0 give the https address of
				// srv/voalteme/iphone/3.1.0.json. With no params, the empty string is returned.
				serverUrlString = "https://" + params[0] + "/voalteme/iphone/" + appVersionName + ".json";
			}
			return serverUrlString;
		}

		@Override
		protected void parseResponse(JSONObject jsonObject) throws JSONException {
			// get() throws JSONException for a missing key, so a missing required key here stops
			// parsing before startGcm is set. The opt calls below fall back to their defaults
			// instead.
			domain = jsonObject.get("xmpp_domain").toString();
			httpDomain = jsonObject.get("rest_domain").toString();
			server = jsonObject.get("xmpp_ip").toString();
			xmppPort = jsonObject.get("xmpp_port").toString();
			httpPort = jsonObject.get("rest_url_port").toString();
			pdsUrl = jsonObject.get("pds_url_path").toString();
			// Only the text true, in any letter case, gives true, and any other value gives false.
			hasPinLock = Boolean.valueOf(jsonObject.get("pinlock").toString());
			pinLockIdleTime = Integer.valueOf(jsonObject.optInt("pin_lock_time_offset", 0));
			bypassAppPinWhenDevicePin = jsonObject.optBoolean("bypass_app_pin_if_device_pin", true);
			// The timeout is read in minutes and converted to milliseconds. The default 5 gives 5
			// * 60 * 1000 = 300000.
			xmppDisconnectTime = Integer.valueOf(jsonObject.optInt("androidvme_socket_timeout", 5)) * 60 * 1000;
			useXmppBom = jsonObject.optBoolean("use_xmpp_bom", false);
			vmeTextLedOffInterval = Integer.valueOf(jsonObject.optInt("vme_text_led_flash_interval", 3));
			eventWakesScreen = jsonObject.optBoolean("event_wakes_screen", true);

			startGcm = true;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			int result = super.doInBackground(urls);
			// The PIN check runs once the base fetch has finished, whatever its result.
			showPinLockScreen();

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result of -1 from the base task marks failure and shows the auto-config error
			// dialog before the base post-processing runs.
			if (result == -1) {
				showDialog(4);
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the app logo is the only click handled, and it leads to the settings PIN check.
		if (v.getId() == ivSytetixAppLogo.getId()) {
			checkForSettingsPIN();
		}
	}
}
