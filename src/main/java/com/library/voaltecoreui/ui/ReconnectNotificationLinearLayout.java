/*
 * Shows a reconnect or login status banner. setReconnectEventCode maps an event code to a
 * localized string and writes it into the child text view. It then colours the background red for
 * the waiting-for-internet code and gray for every other code. setNotificationText lets callers
 * set any text directly. The text view is found only when inflation finishes, so neither setter
 * may be called before onFinishInflate.
 */
package com.library.voaltecoreui.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.events.SytetixEventUIFlow;
import com.sytetix.library.logging.Logger;

/**
 * Reusable view which holds a text view for reconnect notification.
 * 
 * 
 */
public class ReconnectNotificationLinearLayout extends LinearLayout {
	/**
	 * Tag passed to Logger so that log lines name this class.
	 */
	private static final String SOURCE = ReconnectNotificationLinearLayout.class.getSimpleName();

	/**
	 * Null until onFinishInflate; it stays null if the layout has no child with that id, and
	 * setNotificationText would then throw NullPointerException.
	 */
	private TextView tvNotificationMessage;

	public ReconnectNotificationLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tvNotificationMessage = (TextView) findViewById(R.id.notification_text_message);
	}

	/**
	 * Order: look up the message, show it, then set the colour. An unknown code gives empty text
	 * on a gray background, with an error logged.
	 */
	public void setReconnectEventCode(int reconnectEventCode) {
		String loginReconnectMessage = getGenerateLoginMessage(reconnectEventCode);

		setNotificationText(loginReconnectMessage);

		// 10015: waiting for internet
		if (reconnectEventCode == SytetixEventAuthentication.WAITING_FOR_WIFI) {
			setBackgroundColor(Color.RED);

		} else {
			setBackgroundColor(Color.GRAY);
		}
	}

	/**
	 * Changes only the text and leaves the background colour as it was.
	 */
	public void setNotificationText(String message) {
		tvNotificationMessage.setText(message);
	}

	/**
	 * Authentication event codes and UI-flow event codes share one switch. Java requires case
	 * labels to be distinct compile-time constants, so a value shared by the two classes would
	 * stop this from compiling.
	 */
	private String getGenerateLoginMessage(int reconnectEventCode) {
		// Returned unchanged for unknown codes, so the text view is cleared instead of keeping an
		// earlier message.
		String textMessage = "";

		switch (reconnectEventCode) {
			case SytetixEventAuthentication.LOGIN_SERVER_NOT_FOUND:
				textMessage = getContext().getString(R.string.could_not_connect_to_sytetix_server);
				break;
			case SytetixEventAuthentication.LOGIN_INVALID_DOMAIN:
				textMessage = getContext().getString(R.string.invalid_domain_message);
				break;
			// Server not found and server not reachable show the same message; only the background
			// colour logic tells codes apart further.
			case SytetixEventAuthentication.SERVER_NOT_REACHABLE:
				textMessage = getContext().getString(R.string.could_not_connect_to_sytetix_server);
				break;
			case SytetixEventAuthentication.LOGIN_INVALID_CREDENTIALS:
				textMessage = getContext().getString(R.string.username_password_incorrect);
				break;
			case SytetixEventAuthentication.LOGIN_AUTHENTICATION:
				textMessage = getContext().getString(R.string.authenticating);
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_DIRECTORY:
				textMessage = getContext().getString(R.string.fetching_directory);
				break;
			case SytetixEventAuthentication.LOGIN_PROCESSING_DIRECTORY:
				textMessage = getContext().getString(R.string.processing_directory);
				break;
			case SytetixEventAuthentication.LOGIN_SUCCESSFUL:
				textMessage = getContext().getString(R.string.logged_in);
				break;
			case SytetixEventAuthentication.UNABLE_TO_CONNECT:
				textMessage = getContext().getString(R.string.unable_to_connect);
				break;
			// This same code is the one that setReconnectEventCode paints red.
			case SytetixEventAuthentication.WAITING_FOR_WIFI:
				textMessage = getContext().getString(R.string.waiting_for_internet);
				break;
			case SytetixEventAuthentication.LOGIN_CONNECTING:
				textMessage = getContext().getString(R.string.connecting);
				break;
			case SytetixEventAuthentication.DEVICE_ID_FAILED:
				textMessage = getContext().getString(R.string.missing_user_extension);
				break;
			case SytetixEventAuthentication.VALIDATING_SESSION:
				textMessage = getContext().getString(R.string.validating_session);
				break;
			case SytetixEventAuthentication.LOGIN_REQUEST_FEATURES:
				textMessage = getContext().getString(R.string.request_features);
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_HIERARCHY:
				textMessage = getContext().getString(R.string.fetching_hierarchy);
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_BUILDINGS:
				textMessage = getContext().getString(R.string.fetching_buildings);
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_UNITS:
				textMessage = getContext().getString(R.string.fetching_units);
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_USER:
				textMessage = getContext().getString(R.string.fetching_user);
				break;
			case SytetixEventAuthentication.LOGIN_FETCHING_ROSTER:
				textMessage = getContext().getString(R.string.requesting_roster);
				break;
			case SytetixEventAuthentication.LOGIN_LOADING_QUICK_MESSAGES:
				textMessage = getContext().getString(R.string.loading_quick_messages);
				break;
			case SytetixEventAuthentication.LOGIN_VALIDATING:
				textMessage = getContext().getString(R.string.validating);
				break;
			case SytetixEventAuthentication.AUTOMATIC_LOGIN_FAILED:
				textMessage = getContext().getString(R.string.automatic_login_failed);
				break;
			case SytetixEventAuthentication.LOGIN_LOADING_REGISTER_DEVICE:
				textMessage = getContext().getString(R.string.register_device);
				break;
			case SytetixEventAuthentication.INVALID_USER_DETAILS:
				textMessage = getContext().getString(R.string.invalid_user);
				break;
			case SytetixEventAuthentication.LOGGING_OFF:
				textMessage = getContext().getString(R.string.logging_off);
				break;
			case SytetixEventAuthentication.LOGOUT_SUCCESSFUL:
				textMessage = getContext().getString(R.string.successfully_logged_out);
				break;
			case SytetixEventAuthentication.LOGIN_NOT_STARTED:
				textMessage = getContext().getString(R.string.please_log_in);
				break;
			case SytetixEventAuthentication.INVALID_SERVER_SETTINGS:
				textMessage = getContext().getString(R.string.invalid_server_settings);
				break;
			// From here the codes come from the UI-flow event class. They cover a user being
			// disconnected, replaced by a new connection, moved by a unit, building, password or
			// type change, or disconnected by an admin, and each has its own string.
			case SytetixEventUIFlow.USER_DISCONNECTED:
				textMessage = getContext().getString(R.string.user_disconnected_message);
				break;
			case SytetixEventUIFlow.REPLACED_BY_NEW_CONNECTION:
				textMessage = getContext().getString(R.string.replaced_by_new_connection);
				break;
			case SytetixEventUIFlow.USER_UNIT_CHANGED:
				textMessage = getContext().getString(R.string.user_disconnected_unit_message);
				break;
			case SytetixEventUIFlow.USER_BUILDING_CHANGED:
				textMessage = getContext().getString(R.string.user_disconnected_building_message);
				break;
			case SytetixEventUIFlow.USER_PASSWORD_CHANGED:
				textMessage = getContext().getString(R.string.user_disconnected_password_message);
				break;
			case SytetixEventUIFlow.USER_SYTETIX_TYPE_CHANGED:
				textMessage = getContext().getString(R.string.user_disconnected_type_message);
				break;
			case SytetixEventUIFlow.ADMIN_DISCONNECTED_USER:
				textMessage = getContext().getString(R.string.user_disconnected_by_admin);
				break;

			// Unknown codes only log an error that includes the code; nothing is thrown.
			default:
				Logger.error(SOURCE, "getGenerateLoginMessage() Unknown event code " + reconnectEventCode);
				break;
		}

		return textMessage;
	}
}
