/*
 * Handles the GCM registration broadcast: status 0 hands the id to SytetixService for upload, and
 * any other status asks the service to register again.
 */
package com.sytetix.service.communication.comm.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;

public class GCMRegistrationReceiver extends BroadcastReceiver {
	
	private int retryCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status extra yields -1 and is treated as failure.
		int registrationStatus = intent.getIntExtra("com.sytetix.library.extraGcmRegistrationStatus", -1);
		if (registrationStatus == 0) {
			Logger.debug("GCMRegistrationReceiver", "Successfully Registered Device For GCM");
			String gcmId = intent.getStringExtra("com.sytetix.library.extraGcmRegistrationId");
			SytetixService.sInstance.sendGcmIdToServer(gcmId);
		} else {
			retryCount = retryCount + 1;
			// The count is kept per receiver instance: the first failure makes it 1 and retries,
			// and the second makes it 2 and stops.
			if (retryCount < 2) {
				// Retry gcm registration
				Logger.debug("GCMRegistrationReceiver", "Retry GCM Registration");
				SytetixService.sInstance.checkAndEnableGCM();

			}
		}

	}
}
