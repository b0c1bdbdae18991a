/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (play-services-gcm is not
 * served by any package registry). With no Play services on the device, register() fails with IOException
 * "SERVICE_NOT_AVAILABLE" as the library does; getMessageType() reads a received GCM intent as the library does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * The "message_type" extra of a received GCM intent, MESSAGE_TYPE_MESSAGE when it has none; null for any
	 * other intent.
	 */
	public String getMessageType(Intent intent) {
		if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String messageType = intent.getStringExtra("message_type");
		return (messageType != null) ? messageType : MESSAGE_TYPE_MESSAGE;
	}

	public String register(String... senderIds) throws IOException {
		// Ignores senderIds and always throws, whereas the library returns a registration ID when
		// Play services are present.
		throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
	}
}
