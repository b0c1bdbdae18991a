/*
 * Chat screen variant whose favorite and call buttons stay enabled only while the communication
 * service reports a successful login. It places calls by dialing a stored IVR number followed by
 * the contact's phone number. The service state is applied on resume and after button setup, and
 * each arriving event updates the buttons again.
 */
package com.sytetix.voalteme.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.library.voaltecoreui.activity.ChatActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.events.SytetixEventAuthentication;

public class ChatSytetixMeActivity extends ChatActivity {

	@Override
	public void notifyEvent(final SytetixEvent event) {
		super.notifyEvent(event);
		// Events may arrive off the main thread, so the button update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateUiFromEvent(event.getEventCode());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		int state = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
		updateUiFromEvent(state);
	}

	@Override
	protected void callButtonPressed() {
		String sytetixNumberToCall = SytetixCoreSharedPreferences.getSharedPreferences().getString("sytetixIVRNUmber", "0100000000");
		Intent intent = new Intent(Intent.ACTION_CALL);
		// The comma separates the IVR number from the contact's number in the dial string. For
		// example, stored number 5551000 and contact 2345 give tel:5551000,2345.
		intent.setData(Uri.parse("tel:" + sytetixNumberToCall + "," + userDetail.getTelephoneNumber()));
		// The activity is started only when some activity handles ACTION_CALL. Otherwise the press
		// does nothing instead of throwing.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

	@Override
	protected void setupActionButtons() {
		// enable disable buttons according to user's contact details
		if (userDetail != null && !TextUtils.isEmpty(userDetail.getTelephoneNumber()) && clientSupportsVoIP && userDetail.getPresence() != SytetixPresence.OFFLINE.getPresenceId()
				&& !TextUtils.isEmpty(SytetixCoreSharedPreferences.getSharedPreferences().getString("sytetixIVRNUmber", ""))) {
			// The call button is shown only when a contact with a phone number, VoIP support, a
			// presence other than offline and a stored IVR number are all present.
			btCall.setVisibility(View.VISIBLE);
			btClear.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		} else {
			btCall.setVisibility(View.GONE);
			// The weight doubles when the call button is gone, which changes the clear button's
			// share of the row.
			btClear.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
		}

		int state = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
		updateUiFromEvent(state);
	}

	private void updateUiFromEvent(int eventState) {
		// Any state other than LOGIN_SUCCESSFUL, including error and in-progress states, disables
		// both buttons.
		switch (eventState) {
		case SytetixEventAuthentication.LOGIN_SUCCESSFUL:
			btAddToFavorites.setEnabled(true);
			btCall.setEnabled(true);
			break;
		default:
			btAddToFavorites.setEnabled(false);
			btCall.setEnabled(false);
			break;
		}
	}

}
