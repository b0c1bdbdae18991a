/*
 * Main screen that checks the launch URI for an auto-configuration server before the base activity
 * starts, and logs the user out when that server differs from the saved one. It also decides which
 * service states send the user back to the login screen.
 */
package com.sytetix.voalteme.activity;

import android.net.Uri;
import android.os.Bundle;

import com.library.voaltecoreui.activity.MainActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;
import com.sytetix.voalteme.util.SytetixMeHelper;

import java.util.List;

public class MainSytetixMeActivity extends MainActivity {
	private static final String SOURCE = MainSytetixMeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The host plus the first path segment form the server. For example, a URI with host srv
		// and path /cfg/x gives srv/cfg.
		Uri data = getIntent().getData();
		if (data != null) {
			List<String> pathSegments = data.getPathSegments();

			server = data.getHost();
			if (pathSegments != null && pathSegments.size() > 0) {
				server += ("/" + pathSegments.get(0));
			}

			SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
			// The saved server is replaced only when a logged-in session is ended here, and
			// otherwise it stays unchanged.
			if (!server.contentEquals(sharedPreferences.getString("sytetixMeServerURL", ""))) {
				if (SytetixCoreApp.getInstance().isCommunicationServiceConnected() && SytetixCoreApp.getInstance().getCommunicationService().isLoggedIn()) {
					Logger.debug(SOURCE, "Log out because auto config server changed to " + server);
					SytetixMeHelper.performLogout(this);
					sharedPreferences.commitString("sytetixMeServerURL", server);
				}
			}
		}

		// This is called after the server check, so any logout is requested before the base setup
		// runs.
		super.onCreate(savedInstanceState);

	}

	// custom list of service states that will be forwarded to the Login Activity
	@Override
	public boolean shouldShowLoginScreen(int state) {
		// Every listed state, and -1, returns true. Any other state is logged as an error and
		// returns false, so the initial true is always overwritten.
		boolean shouldShowLoginScreen = true;
		switch (state) {
		case SytetixEventAuthentication.LOGIN_INVALID_CREDENTIALS:
		case SytetixEventAuthentication.LOGIN_INVALID_DOMAIN:
		case SytetixEventAuthentication.SERVER_NOT_REACHABLE:
		case SytetixEventAuthentication.DEVICE_ID_FAILED:
		case SytetixEventAuthentication.UNABLE_TO_CONNECT:
		case SytetixEventAuthentication.AUTOMATIC_LOGIN_FAILED:
		case SytetixEventAuthentication.LOGOUT_SUCCESSFUL:
		case SytetixEventUIFlow.USER_DISCONNECTED:
		case SytetixEventUIFlow.USER_BUILDING_CHANGED:
		case SytetixEventUIFlow.USER_UNIT_CHANGED:
		case SytetixEventUIFlow.USER_PASSWORD_CHANGED:
		case SytetixEventUIFlow.USER_SYTETIX_TYPE_CHANGED:
		case SytetixEventUIFlow.REPLACED_BY_NEW_CONNECTION:
		case SytetixEventAuthentication.INVALID_USER_DETAILS:
		case SytetixEventAuthentication.LOGGING_OFF:
		case SytetixEventAuthentication.INVALID_SERVER_SETTINGS:
		case SytetixEventAuthentication.LOGIN_NOT_STARTED:
		case -1:
			shouldShowLoginScreen = true;
			break;
		default:
			Logger.error(SOURCE, "shouldShowLoginScreen() has state " + state);
			shouldShowLoginScreen = false;
		}
		return shouldShowLoginScreen;
	}

}
