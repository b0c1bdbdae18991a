package com.library.voaltecoreui.activity;

import android.app.ExpandableListActivity;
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
 * Base class for expandable list activities.
 *
 * It provides common behavior for all the activities. Examples: a clear stack broadcast receiver that
 * closes the activity when the login screen is shown. Also handles a reconnect Layout
 * if the app has been disconnected and handle a call layout if there is an active call.
 *
 */
public class BaseExpandableListActivity extends ExpandableListActivity implements AuthenticationFlowListener, CallStateListener {

    private static final String SOURCE = BaseExpandableListActivity.class.getSimpleName();

    /**
     * Private components
     */
    // Call notification bar.
    private LinearLayout callNotification;

    // Reconnecting notification bar.
    private ReconnectNotificationLinearLayout linearLayoutNotification;

    // Granted manager to add and remove the authentication listeners.
    private UiAuthenticationNotificationManager authenticationManager;

    // True while this instance is between onResume and onPause.
    private volatile boolean resumed;

    /**
     * Registers the clear stack broadcast and the authentication manager listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
        // Kept registered until onDestroy, so a paused instance in the back stack also finishes on
        // a clear stack broadcast sent by any base activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(clearStackBroadcastReceiver, filter);

        authenticationManager = UiAuthenticationNotificationManager.getInstance();
        // Also active while paused. The login screen launch is guarded by the foreground flag, so
        // background instances do not start it.
        authenticationManager.addAuthenticationFlowListener(this);
    }

    /**
     * When the activity resumes again.
     * The call and reconnecting status notification is handled on this activities extensions,
     * using the checkReconnectState() method.
     * To handle the pin lock when the user resumes the app.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The notification bars are looked up.
        if(linearLayoutNotification == null) {
            // Looked up in onResume because subclasses set their content view after
            // super.onCreate. A missing view leaves the field null, and the lookup is retried on
            // each resume.
            linearLayoutNotification = (ReconnectNotificationLinearLayout) findViewById(R.id.layout_include_notification_row);
        }

        if(callNotification == null) {
            callNotification = (LinearLayout) findViewById(R.id.call_row_linear_layout);
        }

        // Cleared in onPause. The previous activity pauses before this resumes, so the flag ends
        // true after a switch.
        SytetixCoreApp.setInForeground(true, getClass());
        resumed = true;

        SytetixStatusBarNotifications.closeMessageNotification();
        // Here the alarm notification is closed as well. Both closes and the pin lock check run on
        // every resume, with no exception for an incoming call.
        SytetixStatusBarNotifications.closeAlarmNotification();

        // An Intent is activated to check the lock pin screen.
        SytetixCoreApp.getInstance().managePinLockScreen(this, SytetixCoreConstants.PinLockActions.UNLOCK_PIN_REQUEST);

        // Handle reconnecting notification state.
        if(SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
            int state = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
            // Only when connected. This may launch the login screen and finish this activity
            // through the clear stack broadcast.
            checkReconnectState(state);
            // Show the call notification if there are active calls.
            if(SytetixCoreApp.getInstance().getConfiguration().supportsCalls() &&
                    SytetixCoreApp.getInstance().getCommunicationService().haveActiveCalls() && callNotification != null) {
                // Removed again in onCallStateChanged when no call remains active.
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
     * Safely finish (unregister the broadcast and receiver listener).
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(clearStackBroadcastReceiver);

        if(authenticationManager != null) {
            authenticationManager.removeAuthenticationFlowListener(this);
        }
    }

    @Override
    public void notifyEvent(SytetixEvent event) {
        // All the logic is concentrated in the checkReconnectState() method.
        int state = event.getEventCode();

        // Safe from any thread, since the bar change is posted with runOnUiThread.
        checkReconnectState(state);
    }

    /**
     * All the logic to detect all the events is concentrated here.
     *
     * It's needed to know if shows the login screen with
     * the corresponding message, or the reconnection notification bar
     * with the corresponding status.
     *
     * @param state - event code.
     */
    private void checkReconnectState(int state) {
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
        // Only shows the login screen when the app is in the foreground state and this instance is resumed.
        if(SytetixCoreApp.getInstance().isForeground() && resumed) {
            // Prepare the intent.
            Intent intent = new Intent(
                    this,
                    SytetixCoreApp.getInstance().getConfiguration().getLoginScreen());

            // The key must match the one the configured login screen reads.
            intent.putExtra("loginEventCode", state);

            // Show the login screen.
            startActivity(intent);

            // Sent after the login screen is started. Every registered base activity, this one
            // included, finishes on it. The action must equal the onCreate filter string.
            Intent clearStackIntent = new Intent();
            clearStackIntent.setAction("com.library.voaltecoreui.ACTION_CLEAR_STACK");
            LocalBroadcastManager.getInstance(this).sendBroadcast(clearStackIntent);
        }
    }

    /**
     * It's used when there is something wrong with the reconnection.
     *
     * @param state - event code.
     * @param visibility - reconnect notification state (visible / gone).
     */
    private void showReconnectNotificationBar(final int state, final int visibility) {
        // To handle the corresponding layout.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Null when the layout lacks the bar.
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
        // Without a call bar nothing happens here, and the listener stays registered.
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
     * closes all the activities that extends from the BaseExpandableListActivity class.
     */
    private BroadcastReceiver clearStackBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(SOURCE, "onReceive() clearStackBroadcastReceiver " +
                    BaseExpandableListActivity.this + " " + this);
            finish();
        }
    };
}
