/*
 * Forwards every broadcast it receives to this package's GcmIntentService through
 * WakefulBroadcastReceiver, so the device stays awake until the service releases the lock.
 */
package com.sytetix.service.communication.comm.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sytetix.library.logging.Logger;

/**
 * Receives the GCM pushes and hands each one to GcmIntentService while holding a wake lock. The
 * service releases it through completeWakefulIntent once the message is processed.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private static final String SOURCE = GcmBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(SOURCE, "onReceive() " + intent.getAction());
		// Built from this application's own package name, so the intent is explicit and reaches
		// only this GcmIntentService.
		ComponentName service = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		// setComponent changes the received intent and returns it, so the push's extras reach the
		// service unchanged.
		startWakefulService(context, intent.setComponent(service));
		// Marks the broadcast as handled when it is delivered as an ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
