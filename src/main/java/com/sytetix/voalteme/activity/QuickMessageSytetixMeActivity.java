package com.sytetix.voalteme.activity;

import com.library.voaltecoreui.activity.QuickMessagesListActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;

/**
 * Customization of the QuickMessages List that retrieves events to disable the
 * add (+) button when not connected
 */
public class QuickMessageSytetixMeActivity extends QuickMessagesListActivity {

    @Override
    public void notifyEvent(final SytetixEvent event ) {
        // The superclass handles the event first. The button update is then posted to the UI
        // thread.
        super.notifyEvent(event);

        runOnUiThread(new Runnable() {

            public void run() {
                updateUiFromEvent(event.getEventCode());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check current status an update the UI
        int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
        // The service state is read directly so the button is right on every resume, not only
        // after the next event.
        updateUiFromEvent(serviceState);
    }

    private void updateUiFromEvent(int state) {
        // 10001: service connected
        if ( state == SytetixEventAuthentication.LOGIN_SUCCESSFUL ) {
            btnAddNewMessage.setEnabled(true);
        } else {
            btnAddNewMessage.setEnabled(false);
        }

    }

}
