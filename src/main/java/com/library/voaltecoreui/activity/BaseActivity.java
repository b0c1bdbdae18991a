package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixStatusBarNotifications;
import com.library.voaltecoreui.listeners.AuthenticationFlowListener;
import com.library.voaltecoreui.listeners.CallStateListener;
import com.library.voaltecoreui.managers.UiAuthenticationNotificationManager;
import com.library.voaltecoreui.receivers.CallStateChangedReceiver;
import com.library.voaltecoreui.ui.ReconnectNotificationLinearLayout;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.sip.SipCallSession;

import java.util.Iterator;
import java.util.List;

/**
 * Base activity that other activities extend.
 * 
 * It provides common behavior for all the activities. Examples: shows 
 * notification when the user is offline or when there is an active call,
 * ensures that the login screen can be shown from any place, closes the
 * message notification, closes the activity when login occurs from another
 * activity, manages the unlock pin screen...
 */
public class BaseActivity extends Activity implements AuthenticationFlowListener, CallStateListener {
	
	/**
	 * Tag passed to Logger in the clear stack receiver.
	 */
	private static final String SOURCE = BaseActivity.class.getSimpleName();
	
	
	/**
	 * Private components
	 */
	// Call notification bar.
	private LinearLayout callNotification;  
	
	// Reconnecting notification bar. 
	private ReconnectNotificationLinearLayout linearLayoutNotification;
	
	// Granted manager to add and remove the authentication listeners.
	private UiAuthenticationNotificationManager authenticationManager;
	
	// True between onResume and onPause of this activity.
	private volatile boolean resumed;
	
	

	
	/**
	 * Registers the clear stack receiver and the authentication flow listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
		// Registered here and unregistered only in onDestroy, so the activity keeps listening
		// while paused in the back stack and is finished by a clear stack broadcast from any base
		// activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(clearStackBroadcastReceiver, filter);
		
		authenticationManager = UiAuthenticationNotificationManager.getInstance();
		// Also kept from onCreate to onDestroy, so paused activities get authentication events
		// too; showLoginScreenWithMessage checks the foreground flag before launching anything.
		authenticationManager.addAuthenticationFlowListener(this);
	}

	/**
	 * When the activity resumes again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		// If we are not the in call activity showing an incoming call, the message
		// notification is closed (if have any) and the pin lock screen is checked.
		if(!isOnIncomingCall()) {
			
			// Skipped while this is the in call activity with an incoming call, so neither this
			// nor the pin lock check runs over the call screen.
			SytetixStatusBarNotifications.closeMessageNotification();
			
			// An Intent is activated to check the lock pin screen.
			SytetixCoreApp.getInstance().managePinLockScreen(this, SytetixCoreConstants.PinLockActions.UNLOCK_PIN_REQUEST);
		}
		
		// Paired with onPause. When moving between activities the previous one pauses before this
		// resumes, so the flag ends true.
		SytetixCoreApp.setInForeground(true, getClass());
		
		// The notification bars are looked up.
		if(linearLayoutNotification == null) {
			// Looked up here rather than in onCreate because subclasses set their content view
			// after super.onCreate returns. A layout without the bar leaves the field null, the
			// lookup is retried on each resume, and every use checks for null.
			linearLayoutNotification = (ReconnectNotificationLinearLayout) findViewById(R.id.layout_include_notification_row);
		}
		
		if(callNotification == null) {
			callNotification = (LinearLayout) findViewById(R.id.call_row_linear_layout);
		}

		// Handle reconnecting notification state.
		if(SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {

			// Request state.
			int state = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
			// Only when connected. This may start the login screen and, through the clear stack
			// broadcast, finish this activity.
			checkReconnectState(state);
			
			// Handle call notification state. If there are a call perhaps the notification it's still there.
			if(SytetixCoreApp.getInstance().getConfiguration().supportsCalls() && 
					SytetixCoreApp.getInstance().getCommunicationService().haveActiveCalls() && callNotification != null) {
				// Removed again by onCallStateChanged once no call is active.
				CallStateChangedReceiver.addCallStateListener(this);
				callNotification.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * When other activity is started.
	 * It's reflected on the isForeground argument in the application.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		SytetixCoreApp.setInForeground(false, getClass());
	}

	/**
	 * Safely finish.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(clearStackBroadcastReceiver);
		
		if(authenticationManager != null) {
			authenticationManager.removeAuthenticationFlowListener(this);
		}
	}

	/**
	 * It's call when an authentication flow event happens.
	 * 
	 * @param event - authentication flow event.
	 */
	@Override
	public void notifyEvent(SytetixEvent event) {
		
		// All the logic is concentrated in the checkReconnectState() method.
		int state = event.getEventCode();
		// The bar update goes through runOnUiThread, so it lands on the UI thread whichever thread
		// delivers the event.
		checkReconnectState(state);
	}

	/**
	 * All the logic to detect all the events is concentrated here.
	 * 
	 * @param state - event code.
	 */
	private void checkReconnectState(int state) {
		
		// It's needed to know if shows the login screen with
		// the corresponding message, or the reconnection notification bar 
		// with the corresponding status.
		if(SytetixCoreApp.getInstance().getConfiguration().showLoginScreen(state)) {
			showLoginScreenWithMessage(state);
		} else {
			int visibility = Helper.getReconnectNotificationVisibility(state); 
			showReconnectNotificationBar(state, visibility);
		}
	}

	/**
	 * Every time an event whose code requires the login screen
	 * (see showLoginScreen() in the configuration) arrives,
	 * the login screen is shown with the message.
	 * 
	 * @param state - event code.
	 */
	public void showLoginScreenWithMessage(int state) {
		// Only if the application is in the foreground and this is the resumed activity.
		if(resumed && SytetixCoreApp.getInstance().isForeground()) {
			
			// Prepare the intent.
			Intent intent = new Intent(
					this, 
					SytetixCoreApp.getInstance().getConfiguration().getLoginScreen());
			
			// The key must match what the configured login screen reads.
			intent.putExtra("loginEventCode", state);
			
			// Show the login screen.
			startActivity(intent);
			
			// Sent after startActivity. Every base activity with the receiver registered,
			// including this one, calls finish, so only the login screen is left. The action must
			// equal the one in the onCreate filters.
			Intent clearStackIntent = new Intent();
			clearStackIntent.setAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
			LocalBroadcastManager.getInstance(this).sendBroadcast(clearStackIntent);
		}
	}

	/**
	 * It's used when there is something wrong with the reconnection.
	 * 
	 * @param state - event code.
	 * @param visibility - view of reconnecting.
	 */
	private void showReconnectNotificationBar(final int state, final int visibility) {
		
		// To handle the corresponding layout.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Null when the layout has no such bar or onResume has not found it yet.
				if(linearLayoutNotification != null) {
					linearLayoutNotification.setVisibility(visibility);
					linearLayoutNotification.setReconnectEventCode(state);
				}
			}
		});
	}
	
	/**
	 * When the listener for the state of the calls has a variation.
	 * It only is used if there is a Active call notification.
	 */
	@Override
	public void onCallStateChanged() {
		// With no bar to update, the listener is dropped so it is not called again.
		if (callNotification == null) { // If we have not the call notification and receive a change of state of call, then remove the listener.
			CallStateChangedReceiver.removeCallStateListener(this);
		} else if (SytetixCoreApp.getInstance().getCommunicationService().haveActiveCalls()) { // When there are a favorable state of call.
			callNotification.setVisibility(View.VISIBLE);
		} else { // When there are not active calls then remove the listener.
			CallStateChangedReceiver.removeCallStateListener(this);
			callNotification.setVisibility(View.GONE);
		}
	}
	
	/**
	 * To clear the stack when the login occurs, when the user
	 * has many activities started. This broadcast receiver
	 * closes all the activities that extends from the BaseActivity class.
	 */
	private BroadcastReceiver clearStackBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(SOURCE, "onReceive() clearStackBroadcastReceiver " + 
					BaseActivity.this);
			finish();
		}
	};
	
	/**
	 * Check if the activity is the InCallActivity one and determine if we are on
	 * an incoming call.
	 * 
	 * @return a boolean value that represents the state of the incoming call.
	 */
	private boolean isOnIncomingCall() {
		boolean isOnIncomingCallFlag = false;
		
		// With no in call activity configured, the result is always false. The check below
		// compares simple names only, so a same-named class in another package also matches.
		if (SytetixCoreApp.getInstance().getConfiguration().getInCallActivity() != null) {
			// Get the simple class name of the current activity.
			String simpleActivityName = this.getClass().getSimpleName();

			// Get the simple name of the in call activity class in the given configurator.
			String simpleInCallActivityName = SytetixCoreApp.getInstance().getConfiguration().getInCallActivity().getSimpleName();

			// Check if the current activity is the in call one.
			if (simpleActivityName.contentEquals(simpleInCallActivityName)) {
				// If there is an incoming call then we are on an incoming call, being showed the InCallScreen.
				List<SipCallSession> calls = SytetixCoreApp.getInstance().getCommunicationService().getCalls();

				// One incoming call is enough; an empty list leaves the result false.
				for (SipCallSession call : calls) {
					if (call.isIncoming()) {
						isOnIncomingCallFlag = true;
						break;
					}
				}
			}
		}
		
		return isOnIncomingCallFlag;
	}
}
