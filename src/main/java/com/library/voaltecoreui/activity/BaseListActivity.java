package com.library.voaltecoreui.activity;

import android.app.ListActivity;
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

/**
 * Base class for list activities.
 *
 * It provides common behavior for all the activities. Examples: a call layout if there is an active call,
 * a reconnect layout if the app is disconnected. Also there is code that handles the login screen when an event
 * is detected, to clear the stack when a new login activity is launched and to handle the pin lock activity when the
 * user resumes a paused application.
 */
public class BaseListActivity extends ListActivity implements AuthenticationFlowListener, CallStateListener {

	private static final String SOURCE = BaseListActivity.class.getSimpleName();

	private LinearLayout callNotification;
	private ReconnectNotificationLinearLayout linearLayoutNotification;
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
		// Unregistered only in onDestroy, so a paused instance still finishes on a clear stack
		// broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(clearStackBroadcastReceiver, filter);

		// Get the authentication manager.
		authenticationManager = UiAuthenticationNotificationManager.getInstance();
		// Add an authentication listener.
		authenticationManager.addAuthenticationFlowListener(this);
	}

	/**
	 * When the activity resumes again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		// The notification bars are looked up.
		if(linearLayoutNotification == null) {
			// Done here because subclasses call setContentView after super.onCreate. A layout
			// without the view keeps the field null, and it is looked up again next resume.
			linearLayoutNotification = (ReconnectNotificationLinearLayout) findViewById(R.id.layout_include_notification_row);
		}

		if(callNotification == null) {
			callNotification = (LinearLayout) findViewById(R.id.call_row_linear_layout);
		}

		// Cleared in onPause. Resume here always closes the message notification and checks the
		// pin lock, even on an incoming call, and leaves the alarm notification alone.
		SytetixCoreApp.setInForeground(true, getClass());

		// If there is a message notification on the status bar, then, close it.
		SytetixStatusBarNotifications.closeMessageNotification();

		// Launch an Intent to check if the pin lock activity can be launched.
		SytetixCoreApp.getInstance().managePinLockScreen(this, SytetixCoreConstants.PinLockActions.UNLOCK_PIN_REQUEST);

		// To handle reconnecting notification state.
		if(SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
			int state = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
			// Protected here, so an override changes both this path and notifyEvent.
			checkReconnectState(state);
			if(SytetixCoreApp.getInstance().getConfiguration().supportsCalls() &&
					SytetixCoreApp.getInstance().getCommunicationService().haveActiveCalls() && callNotification != null) {
				// The listener is removed by onCallStateChanged once calls end.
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
		// May be called from any thread; the bar update is posted with runOnUiThread.
		checkReconnectState(state);
	}

	/**
	 * All the logic to detect all the events is concentrated here.
	 *
	 * @param state - event code.
	 */
	protected void checkReconnectState(int state) {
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
	 * Every time an event with the code associated with a new login.
	 * The login screen is shown with that message and the app shows up the login screen with that message;
	 * and it only happens when the app is in the foreground.
	 *
	 * @param state - event code.
	 */
	public void showLoginScreenWithMessage(int state) {
		// To show the login screen with an extra, a message, that says
		// which is the reason to show it.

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

			// A broadcast is sent to trigger the activities to close themselves and to keep on the stack only the login screen.
			Intent clearStackIntent = new Intent();
			// This activity is registered too and finishes as well. The action must equal the
			// filter in onCreate.
			clearStackIntent.setAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
			LocalBroadcastManager.getInstance(this).sendBroadcast(clearStackIntent);
		}
	}

	/**
	 * It's used when there is something wrong with the reconnection.
	 *
	 * @param state - event code.
	 * @param visibility - visible/gone.
	 */
	private void showReconnectNotificationBar(final int state, final int visibility) {
		// To handle the corresponding layout.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Null if the layout has no reconnect bar.
				if(linearLayoutNotification != null) {
					linearLayoutNotification.setVisibility(visibility);
					linearLayoutNotification.setReconnectEventCode(state);
				}
			}
		});
	}

	/**
	 * Manages the call notification state.
	 */
	@Override
	public void onCallStateChanged() {
		// With no call bar the listener is left registered.
		if (callNotification != null) {
			// When there are a favorable state of call.
			if (SytetixCoreApp.getInstance().getCommunicationService().haveActiveCalls()) {
				callNotification.setVisibility(View.VISIBLE);
			} else { // When there are not active calls then remove the listener.
				CallStateChangedReceiver.removeCallStateListener(this);
				callNotification.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * To clear the stack when the login occurs, when the user
	 * has many activities started. This broadcast receiver
	 * closes all the activities that extends from the BaseListActivity class.
	 */
	private BroadcastReceiver clearStackBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(SOURCE, "onReceive() clearStackBroadcastReceiver " + 
					BaseListActivity.this + " " + this);
			finish();
		}
	};

}
