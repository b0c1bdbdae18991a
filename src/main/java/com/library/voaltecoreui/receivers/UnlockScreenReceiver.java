/*
 * Passes screen-off and screen-on broadcasts to the single UnlockScreenListener given at
 * construction and logs the PowerManager screen state with each. Other actions are ignored.
 */
package com.library.voaltecoreui.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.sytetix.library.logging.Logger;

/**
 * Will be used to receive screen off or screen on.
 */
public class UnlockScreenReceiver extends BroadcastReceiver {
	
	private static final String SOURCE = UnlockScreenReceiver.class.getSimpleName();
	
	private UnlockScreenListener listener;
	
	private PowerManager powerManager;
	
	public UnlockScreenReceiver(UnlockScreenListener screenListener){
		this.listener = screenListener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The PowerManager is fetched again on every broadcast from the delivering context.
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Logger.trace(SOURCE, "Intent.ACTION_SCREEN_OFF " +powerManager.isScreenOn());
			listener.onScreenOff();
			
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// A mismatch is only logged as an error; onScreenOn is still called either way.
			if(!powerManager.isScreenOn()){
				Logger.error(SOURCE, "Intent.ACTION_SCREEN_ON isScreenOn() returned false");
			}else{
				Logger.trace(SOURCE, "Intent.ACTION_SCREEN_ON " +powerManager.isScreenOn());
			}
			listener.onScreenOn();
		}
	}
	
	/**
	 * Both callbacks carry no data, and the receiver has already checked the action before calling
	 * them.
	 */
	public interface UnlockScreenListener{
		
		public void onScreenOff();
		
		public void onScreenOn();
	}
}
