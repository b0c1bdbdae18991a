/*
 * Processes GCM messages delivered to this IntentService, one intent at a time on its worker
 * thread. Data messages from logged-in users are parsed as JSON, and those of type msg become a
 * newGCMMessageReceived broadcast carrying sender, alert, sound and badge, limited to receivers
 * holding the Sytetix permission. Other message types and logged-out users get only a log entry or
 * nothing, and the wakeful intent is completed afterwards.
 */
package com.sytetix.service.communication.comm.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get messages from GCM and process them internally
 *
 */
public class GcmIntentService extends IntentService {

	private static final String SOURCE = GcmIntentService.class.getSimpleName();

	private ServicePreferencesManager preferencesManager;

	public GcmIntentService() {
		super(SOURCE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Built here rather than in the constructor because the application context is not
		// available until the service has been created.
		this.preferencesManager = new ServicePreferencesManager(getApplicationContext());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				handleTextMessage(getApplicationContext(), intent);
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 *  Retrieves the message from GCM and triggers broadcast for the 
	 *  message processor
	 * 
	 * @param context 
	 * @param intent
	 */
	private void handleTextMessage(Context context, Intent intent) {
		String data = intent.getStringExtra("data");
		Logger.debug(SOURCE, "HandleTextMessage GCM data=" + data);
		boolean isLogged = this.preferencesManager.getBoolean("isLogged");
		if (!isLogged) {
			Logger.debug(SOURCE, "Received a message for an offline user");
		} else {
			try {
				JSONObject jsonData = new JSONObject(data);
				// isNull is also true for a missing key, so messages without a type are ignored
				// rather than throwing.
				if (!jsonData.isNull("type") && "msg".equals(jsonData.getString("type"))) {
					Logger.debug(SOURCE, "HandleTextMessage GCM " + jsonData.toString());
					handleChatMessageNotification(context, jsonData);
				}

			} catch (JSONException e) {
				Logger.exception(SOURCE, e);
			}
		}
	}

	private void handleChatMessageNotification(Context context, JSONObject data) {
		Intent intent = new Intent("com.sytetix.library.newGCMMessageReceived");
		try {
			// from and aps are required: if either is missing, getString or getJSONObject throws
			// and no broadcast is sent.
			String from = data.getString("from");
			JSONObject jsonAlert = data.getJSONObject("aps");
			String alert = null;
			String badge = null;
			String sound = null;
			// alert, badge and sound are optional and stay null when absent or JSON null.
			if (!jsonAlert.isNull("alert")) {
				alert = jsonAlert.getString("alert");
			}
			if (!jsonAlert.isNull("badge")) {
				// getString converts a numeric badge to text, so 3 becomes "3".
				badge = jsonAlert.getString("badge");
			}
			if (!jsonAlert.isNull("sound")) {
				sound = jsonAlert.getString("sound");
			}
			intent.putExtra("com.sytetix.library.extraFrom", from);
			intent.putExtra("com.sytetix.library.extraBody", alert);
			intent.putExtra("com.sytetix.library.extraSound", sound);
			intent.putExtra("com.sytetix.library.extraBadge", badge);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");

		} catch (JSONException e) {
			Logger.exception(SOURCE, e);
		}

	}

}
