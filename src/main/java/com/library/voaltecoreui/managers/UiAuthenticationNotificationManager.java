/*
 * Relays events from the app's event manager to registered AuthenticationFlowListener objects. The
 * singleton connects to the event manager when created, and getInstance connects again whenever
 * the manager reports it is not connected. After a successful connection, the inner listener
 * subscribes itself to event ids 1 and 2. The listener list is guarded by the manager's own
 * monitor.
 */
package com.library.voaltecoreui.managers;

import android.os.RemoteException;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixOneAppEventListener;
import com.library.voaltecoreui.app.SytetixOneAppEventManager;
import com.library.voaltecoreui.listeners.AuthenticationFlowListener;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.logging.Logger;

import java.util.ArrayList;

public final class UiAuthenticationNotificationManager{

	private static final String SOURCE = UiAuthenticationNotificationManager.class.getSimpleName();

	private ArrayList<AuthenticationFlowListener> listeners = new ArrayList<AuthenticationFlowListener>();
	private static UiAuthenticationNotificationManager instance;

	private SytetixOneAppEventManager eventManager;
	private SytetixOneAppEventListener mEventListener = new SytetixOneAppEventListener() {

		@Override
		public void onSytetixEventManagerConnected(boolean success) {
			// A failed connection subscribes to nothing; the next getInstance call retries the
			// connect.
			if(success == true){
				try {
					eventManager.getApi().subscribe(1, this);
					eventManager.getApi().subscribe(2, this);
				} catch (Exception e) {
					// A subscribe failure is only logged, and nothing retries it until a later
					// connection.
					Logger.exception(SOURCE, e);
				}
			}
		}

		@Override
		public void notifyEvent(SytetixEvent sytetixEvent) throws RemoteException {

			ArrayList<AuthenticationFlowListener> notifyListener;

			synchronized (UiAuthenticationNotificationManager.this) {
				// The list is copied under the lock and listeners are called outside it, so a
				// listener may add or remove listeners during the callback without disturbing the
				// loop.
				notifyListener = new ArrayList<AuthenticationFlowListener>(listeners);
			}

			for (AuthenticationFlowListener uiAuthenticationListener : notifyListener) {
				uiAuthenticationListener.notifyEvent(sytetixEvent);
			}
		}
	};
	
	private UiAuthenticationNotificationManager() {
		eventManager = SytetixCoreApp.getInstance().getEventManager();
		eventManager.connect(mEventListener);

	}

	public static synchronized UiAuthenticationNotificationManager getInstance() {
		if (instance == null) {
			instance = new UiAuthenticationNotificationManager();
		}
		
		if(instance.eventManager.isConnected() == false){
			instance.eventManager.connect(instance.mEventListener);
		}
		return instance;
	}

	public synchronized void addAuthenticationFlowListener(AuthenticationFlowListener listener) {
		// Adding a listener that is already registered does nothing, so each one is notified once
		// per event.
		if(listeners.contains(listener) == false){
			listeners.add(listener);
		}
	}

	public synchronized void removeAuthenticationFlowListener(AuthenticationFlowListener listener) {
		listeners.remove(listener);
	}
	
}
