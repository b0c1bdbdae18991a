package com.sytetix.service.communication.comm.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;

import java.io.IOException;

public class GcmRegistrationManager {

	private static final String SOURCE = GcmRegistrationManager.class.getSimpleName();

	private Context context;

	private String senderId;

	private ServicePreferencesManager preferencesManager;

	public GcmRegistrationManager(Context context, String senderId) {
		// The application context is kept so the background task does not hold an Activity.
		this.context = context.getApplicationContext();
		this.senderId = senderId;
		this.preferencesManager = new ServicePreferencesManager(this.context);
	}
	/**
	 * Registers for GCM and creates GCM_ID on the Google Registration Server.
	 * 
	 * If an ID is already present in preferences, then there is no need to query the registration server 
	 * again for REG ID.
	 * For a new ID GCM REG Server is queried with the SENDER ID of the application
	 * and the result is broadcast.
	 * 
	 * @param forceNewId : Forces to request for a new ID
	 */
	public void startGcmRegistration(boolean forceNewId) {
		// When this fails, checkPlayServices has already broadcast the result code, and no
		// registration is attempted.
		if (checkPlayServices()) { // If this check succeeds, proceed with GCM
									// registration.
			String oldRegisterId = preferencesManager.getString("key_preferences_gcm_registration_id", "");
			// Reusing a stored ID sends no broadcast, so receivers hear nothing on this path.
			if (!TextUtils.isEmpty(oldRegisterId) && !forceNewId) {
				Logger.debug(SOURCE, "Using existing GCM registration ID");
			} else {

				// register() is a blocking network call, so it runs off the main thread.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						String msg = null;
						try {
							GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
							Logger.debug(SOURCE, "Registering GCM");
							String regId = gcm.register(senderId);
							// The ID is stored before the broadcast. This is the value
							// GCMUpdateManager later compares against the last ID sent.
							preferencesManager.commitString("key_preferences_gcm_registration_id", regId);
							msg = regId;

						} catch (IOException ex) {
							Logger.exception(SOURCE, ex);
						}
						// Returns null when registration throws IOException.
						return msg;
					}

					@Override
					protected void onPostExecute(String regId) {
						// Runs on the main thread. A missing ID is reported as status 7 with no
						// ID, which GCMRegistrationReceiver treats as a failure like any nonzero
						// status.
						if (!TextUtils.isEmpty(regId)) {
							sendGCMRegistrationBroadcast(0, regId);
						} else {
							sendGCMRegistrationBroadcast(7, null);
						}

					}
				}.execute(null, null, null);
			}
		}
	}

	/**
	 * Check if GOOGLE play services are present and valid on the device.
	 * If not, the failure status is broadcast.
	 * @return true if Google Play Services are available
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			// A Play Services result code other than SUCCESS is passed on as the registration
			// status.
			sendGCMRegistrationBroadcast(resultCode, null);
			Logger.debug(SOURCE, "Google Play Services not available");
			return false;
		}
		return true;
	}

	/**
	 * Status and ID always travel together. The ID is null for every failure status.
	 */
	private void sendGCMRegistrationBroadcast(int registrationStatus, String gcmId) {
		Intent intent = new Intent("com.sytetix.library.gcmRegistration");
		intent.putExtra("com.sytetix.library.extraGcmRegistrationStatus", registrationStatus);
		intent.putExtra("com.sytetix.library.extraGcmRegistrationId", gcmId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
	}

}
