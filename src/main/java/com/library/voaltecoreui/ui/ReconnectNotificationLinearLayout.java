package com.library.voaltecoreui.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.sytetix.library.logging.Logger;

/**
 * Reusable view which holds a text view for reconnect notification.
 * 
 * 
 */
public class ReconnectNotificationLinearLayout extends LinearLayout {
	private static final String SOURCE = ReconnectNotificationLinearLayout.class.getSimpleName();

	private TextView tvNotificationMessage;

	public ReconnectNotificationLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The text view is looked up once after inflation. Calling setNotificationText before that
		// throws on null.
		tvNotificationMessage = (TextView) findViewById(R.id.notification_text_message);
	}

	public void setReconnectEventCode(int reconnectEventCode) {
		// Unknown codes produce empty text, which clears the banner's message.
		String loginReconnectMessage = getGenerateLoginMessage(reconnectEventCode);

		setNotificationText(loginReconnectMessage);

		// 10015: waiting for internet
		if (reconnectEventCode == 10015) {
			// Only 10015 turns the banner red. Every other code, including unknown ones, turns it
			// gray.
			setBackgroundColor(Color.RED);

		} else {
			setBackgroundColor(Color.GRAY);
		}
	}

	public void setNotificationText(String message) {
		tvNotificationMessage.setText(message);
	}

	/**
	 * Several codes share one string, for example 10007 and 10016. The switch must list every code
	 * the caller can send.
	 */
	private String getGenerateLoginMessage(int reconnectEventCode) {
		String textMessage = "";

		switch (reconnectEventCode) {
			case 10007:
				textMessage = getContext().getString(R.string.could_not_connect_to_sytetix_server);
				break;
			case 10009:
				textMessage = getContext().getString(R.string.invalid_domain_message);
				break;
			case 10016:
				textMessage = getContext().getString(R.string.could_not_connect_to_sytetix_server);
				break;
			case 10003:
				textMessage = getContext().getString(R.string.username_password_incorrect);
				break;
			case 10002:
				textMessage = getContext().getString(R.string.authenticating);
				break;
			case 10005:
				textMessage = getContext().getString(R.string.fetching_directory);
				break;
			case 10006:
				textMessage = getContext().getString(R.string.processing_directory);
				break;
			case 10001:
				textMessage = getContext().getString(R.string.logged_in);
				break;
			case 10012:
				textMessage = getContext().getString(R.string.unable_to_connect);
				break;
			case 10015:
				textMessage = getContext().getString(R.string.waiting_for_internet);
				break;
			case 10004:
				textMessage = getContext().getString(R.string.connecting);
				break;
			case 10017:
				textMessage = getContext().getString(R.string.missing_user_extension);
				break;
			case 10010:
				textMessage = getContext().getString(R.string.validating_session);
				break;
			case 10018:
				textMessage = getContext().getString(R.string.request_features);
				break;
			case 10019:
				textMessage = getContext().getString(R.string.fetching_hierarchy);
				break;
			case 10020:
				textMessage = getContext().getString(R.string.fetching_buildings);
				break;
			case 10021:
				textMessage = getContext().getString(R.string.fetching_units);
				break;
			case 10022:
				textMessage = getContext().getString(R.string.fetching_user);
				break;
			case 10023:
				textMessage = getContext().getString(R.string.requesting_roster);
				break;
			case 10024:
				textMessage = getContext().getString(R.string.loading_quick_messages);
				break;
			case 10008:
				textMessage = getContext().getString(R.string.validating);
				break;
			case 10011:
				textMessage = getContext().getString(R.string.automatic_login_failed);
				break;
			case 10025:
				textMessage = getContext().getString(R.string.register_device);
				break;
			case 10026:
				textMessage = getContext().getString(R.string.invalid_user);
				break;
			case 10027:
				textMessage = getContext().getString(R.string.logging_off);
				break;
			case 10013:
				textMessage = getContext().getString(R.string.successfully_logged_out);
				break;
			case 10014:
				textMessage = getContext().getString(R.string.please_log_in);
				break;
			case 10028:
				textMessage = getContext().getString(R.string.invalid_server_settings);
				break;
			// Codes from 20001 up map to disconnection messages.
			case 20001:
				textMessage = getContext().getString(R.string.user_disconnected_message);
				break;
			case 20002:
				textMessage = getContext().getString(R.string.replaced_by_new_connection);
				break;
			case 20006:
				textMessage = getContext().getString(R.string.user_disconnected_unit_message);
				break;
			case 20007:
				textMessage = getContext().getString(R.string.user_disconnected_building_message);
				break;
			case 20008:
				textMessage = getContext().getString(R.string.user_disconnected_password_message);
				break;
			case 20009:
				textMessage = getContext().getString(R.string.user_disconnected_type_message);
				break;
			case 20010:
				textMessage = getContext().getString(R.string.user_disconnected_by_admin);
				break;

			default:
				// An unknown code is logged rather than thrown, so the banner still updates, with
				// empty text.
				Logger.error(SOURCE, "getGenerateLoginMessage() Unknown event code " + reconnectEventCode);
				break;
		}

		return textMessage;
	}
}
