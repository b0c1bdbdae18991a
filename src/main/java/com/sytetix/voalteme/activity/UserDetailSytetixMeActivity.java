package com.sytetix.voalteme.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.library.voaltecoreui.activity.UserDetailActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;

public class UserDetailSytetixMeActivity extends UserDetailActivity {

    /* (non-Javadoc)
     * @see com.library.voaltecoreui.activity.UserDetailActivity#notifyEvent(com.sytetix.library.events.SytetixEvent)
     */
    @Override
    public void notifyEvent(final SytetixEvent event) {
        // The base class handles the event first; this override then only adjusts the favourite
        // and call buttons.
        super.notifyEvent(event);
        // Events can arrive off the main thread, and the buttons may only be changed on the UI
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateUiFromEvent(event.getEventCode());
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * Sets the service button status.
     *
     * @see com.library.voaltecoreui.activity.UserDetailActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Events sent while the activity was paused were not applied, so the buttons are re-synced
        // from the current service state on every resume.
        int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
        updateUiFromEvent(serviceState);
    }

    /*
     * (non-Javadoc)
     *
     * Calls the user through the configured IVR number
     *
     * @see com.library.voaltecoreui.activity.UserDetailActivity#callButtonPressed()
     */
    @Override
    protected void callButtonPressed() {
        String ivrNumber = SytetixCoreSharedPreferences.getSharedPreferences().getString(
                "sytetixIVRNUmber", "0555010000");
        Intent intentCall = new Intent(Intent.ACTION_CALL);
        // The IVR number is dialed first, followed by a pause and the user's number
        intentCall.setData(Uri.parse("tel:" + ivrNumber + "," + userDetail.getTelephoneNumber()));
        // Without this check, startActivity would throw ActivityNotFoundException when nothing
        // handles ACTION_CALL; in that case the press does nothing.
        if (intentCall.resolveActivity(getPackageManager()) != null) {
            startActivity(intentCall);
        }
    }

    /*
     * (non-Javadoc)
     *
     * Shows the call button only while the service is started and the user
     * can be called through a configured IVR number
     *
     * @see
     * com.library.voaltecoreui.activity.UserDetailActivity#setUserActionButtons
     * ()
     */
    @Override
    protected void setUserActionButtons() {
        super.setUserActionButtons();
        String ivrNumber = SytetixCoreSharedPreferences.getSharedPreferences().getString(
                "sytetixIVRNUmber", "");
        // Visibility is only changed while the state is 10001; in any other state the button keeps
        // what super.setUserActionButtons() set.
        if (SytetixCoreApp.getInstance().getCommunicationService().getServiceState() == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
            if (userDetail != null && !TextUtils.isEmpty(userDetail.getTelephoneNumber())
                    && clientSupportsVoIP
                    && userDetail.getPresence() != SytetixPresence.OFFLINE.getPresenceId()
                    && !TextUtils.isEmpty(ivrNumber)) {
                btCall.setVisibility(View.VISIBLE);
            } else {
                btCall.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method which updated the UI on events from communcation service
     *
     * @param communicationServiceState - Service state
     */
    private void updateUiFromEvent(int communicationServiceState) {
        // Only 10001 enables both buttons; every other state or event code disables them.
        if (communicationServiceState == SytetixEventAuthentication.LOGIN_SUCCESSFUL) {
            btFavorite.setEnabled(true);
            btCall.setEnabled(true);
        } else {
            btFavorite.setEnabled(false);
            btCall.setEnabled(false);
        }
    }
}
