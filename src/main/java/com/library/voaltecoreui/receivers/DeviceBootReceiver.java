package com.library.voaltecoreui.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;

/**
 *	Resets the stored screen-off time to 1.
 */
@SuppressLint("NewApi")
public class DeviceBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences.getSharedPreferences();
		// The intent action is not checked, so every broadcast delivered here resets
		// SytetixScreenOffTime to 1.
		sharedPreferences.commitLong("SytetixScreenOffTime", 1L);
	}

}
