/*
 * Passes the call-changed broadcast on to every CallStateListener registered through the static
 * add and remove methods. The listener list is shared by all receiver instances, and each access
 * synchronizes on it.
 */
package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.library.voaltecoreui.listeners.CallStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives call state change broadcasts and forwards them to the registered call listeners.
 */
public class CallStateChangedReceiver extends BroadcastReceiver {

	private static final List<CallStateListener> listeners = new ArrayList< CallStateListener >();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored.
		if(action.equalsIgnoreCase("com.sytetix.library.service.CALL_CHANGED")){
			List<CallStateListener> tempListenerList;
			synchronized (listeners) {
				// The copy is taken under the lock and walked outside it, so a listener can add or
				// remove itself during the callback.
				tempListenerList = new ArrayList<CallStateListener>(listeners);
			}
			for (CallStateListener l : tempListenerList) {
				l.onCallStateChanged();
			}
		}
	}
	
	public static void addCallStateListener(CallStateListener listener){
		synchronized (listeners) {
			// Duplicates are kept, so adding a listener twice makes it fire twice, and one remove
			// call drops only one copy.
			listeners.add(listener);
		}
	}
	
	public static void removeCallStateListener(CallStateListener listener){
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
