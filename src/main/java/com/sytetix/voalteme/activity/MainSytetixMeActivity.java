package com.sytetix.voalteme.activity;

import android.net.Uri;
import android.os.Bundle;

import com.library.voaltecoreui.activity.MainActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.logging.Logger;
import com.sytetix.voalteme.util.SytetixMeHelper;

import java.util.List;

public class MainSytetixMeActivity extends MainActivity {
	private static final String SOURCE = MainSytetixMeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Uri data = getIntent().getData();
		if (data != null) {
			List<String> pathSegments = data.getPathSegments();

			server = data.getHost();
			if (pathSegments != null && pathSegments.size() > 0) {
				server += ("/" + pathSegments.get(0));
			}

			SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
			if (!server.contentEquals(sharedPreferences.getString("sytetixMeServerURL", ""))) {
				if (SytetixCoreApp.getInstance().isCommunicationServiceConnected() && SytetixCoreApp.getInstance().getCommunicationService().isLoggedIn()) {
					Logger.debug(SOURCE, "Log out because auto config server changed to " + server);
					SytetixMeHelper.performLogout(this);
					sharedPreferences.commitString("sytetixMeServerURL", server);
				}
			}
		}

		super.onCreate(savedInstanceState);

	}

	// custom list of service states that will be forwarded to the Login Activity
	@Override
	public boolean shouldShowLoginScreen(int state) {
		boolean shouldShowLoginScreen = true;
		switch (state) {
		case 10003:
		case 10009:
		case 10016:
		case 10017:
		case 10012:
		case 10011:
		case 10013:
		case 20001:
		case 20007:
		case 20006:
		case 20008:
		case 20009:
		case 20002:
		case 10026:
		case 10027:
		case 10028:
		case 10014:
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
