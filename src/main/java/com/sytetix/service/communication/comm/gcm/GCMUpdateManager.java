/*
 * Pushes the stored GCM registration id to the server through a RequestManager request when the
 * user is logged in and the id differs from the last one recorded as sent. That last-sent id is
 * static, so every instance shares it, and onRequestCompleted updates it on success or retries
 * after a minute on failure.
 */
package com.sytetix.service.communication.comm.gcm;

import android.content.Context;

import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.request.RequestFactory;
import com.sytetix.service.communication.xmpp.request.UpdateGCMRegistrationRequest;
import com.sytetix.service.utils.ServiceHelper;

/**
 * A central class for updating GCM ID to Sytetix servers
 * 
 * 
 */

public class GCMUpdateManager implements UpdateGCMRegistrationRequest.UpdateGCMRegistrationListener {
	private static final long RETRY_INTERVAL = 60 * 1000;

	private static final String SOURCE = GCMUpdateManager.class.getSimpleName();

	/**
	 * Starts empty, so an empty stored id matches it and nothing is sent.
	 */
	private static volatile String sentRegistrationdId = "";

	private ServicePreferencesManager preferencesManager;

	public GCMUpdateManager(Context context) {
		this.preferencesManager = new ServicePreferencesManager(context.getApplicationContext());
	}

	public void checkAndStartUpdateForRegId() {
		boolean isLoggedIn = preferencesManager.getBoolean("isLogged");
		String registrationId = preferencesManager.getString("key_preferences_gcm_registration_id", "");
		if (isLoggedIn && !registrationId.equals(sentRegistrationdId)) {
			XmppAccount account = SytetixService.sInstance.getCommunicationEngine().getXmppAccount();
			Request request = RequestFactory.getUpdateGCMRegistrationRequest(account.getFullJid(),
					ServiceHelper.getUniqueSerialNumber(), sentRegistrationdId, account.getDomain(), this);
			ServiceRegistry.getService(RequestManager.class).submitRequest(request);
		}
	}

	@Override
	public void onRequestCompleted(boolean success, String gcmRegistrationId) {
		Logger.debug(SOURCE, "onRequestCompleted() success: " + success);
		// The sleep blocks whichever thread delivers this callback for the full interval before
		// rechecking; an interrupt logs the exception and drops the retry.
		if (!success) {
			try {
				Thread.sleep(RETRY_INTERVAL);
				checkAndStartUpdateForRegId();
			} catch (InterruptedException e) {
				Logger.exception(SOURCE, e);
			}
		} else {
			// Recording the id makes later checks skip the request until the stored id changes.
			GCMUpdateManager.sentRegistrationdId = gcmRegistrationId;
		}
	}

	/**
	 * Marking an id as sent suppresses updates for it.
	 */
	public static void setSentRegistrationId(String id) {
		GCMUpdateManager.sentRegistrationdId = id;
	}
}
