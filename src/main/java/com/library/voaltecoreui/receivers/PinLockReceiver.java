/*
 * On any broadcast, with the intent not inspected, sets the pin lock flag to true in shared
 * preferences, but only while the communication service reports a logged-in user; otherwise
 * nothing changes.
 */
package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;

/**
 * Marks the pin lock as enabled when the user is logged in.
 */
public class PinLockReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
			if(SytetixCoreApp.getInstance().getCommunicationService().isLoggedIn()) {
				SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
				sharedPreferences.commitBoolean("SytetixPinLockEnabled", true);
			}
	}
}
