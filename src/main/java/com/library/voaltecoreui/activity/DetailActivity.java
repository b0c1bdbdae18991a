/*
 * Shows one user's profile, presence, battery, call status and favorite state, read from the local
 * user-detail content provider, and offers message, call and favorite buttons. onCreate only takes
 * the jabber id from the launching intent. setupUi must run before any rendering method because
 * they all use the views it looks up, and findUserDetail must run before setUserInformation and
 * setUserActionButtons because they read the userDetail, clientSupportsVoIP and isUserOnline
 * fields it fills. Clicks go through onClick to overridable handlers; the favorite toggle flips
 * userDetail in memory, redraws the indicator and notifies the communication service. Any observer
 * stored in changeObserver is unregistered in onDestroy.
 */
package com.library.voaltecoreui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.util.Helper;
import com.alronex.imgcache.ImageCacheManager;
import com.alronex.imgcache.SingletonCache;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.beans.SytetixUserCapabilities;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.utils.DBUtils;

import java.util.ArrayList;

/**
 * Activity used to display user information.
 * 
 */
public class DetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Log tag passed to Logger.exception when the user-detail query fails.
	 */
	private static final String SOURCE = DetailActivity.class.getSimpleName();

	// GUI components
	protected Button btCall;
	protected Button btFavorite;
	protected TextView tvExtension;
	/**
	 * Not assigned in this class; if it is non-null when the activity is destroyed, onDestroy
	 * unregisters it from the content resolver and clears it.
	 */
	protected AbstractChangeObserver changeObserver;
	private ImageView ivContactPicture;
	private TextView tvName;
	private TextView tvTitle;
	private ImageView ivPresence;
	private TextView tvUnit;
	private ImageView ivIsFavorite;
	private ImageView ivBattery;
	private ImageView ivCallStatus;
	private TextView tvPresence;
	private TextView tvIsFavorite;
	private TextView tvBattery;
	private TextView tvCallStatus;
	protected Button btMessage;
	private LinearLayout llCallStatus;
	private LinearLayout llBattery;

	// Attributes
	/** Jabber id of the actual analysed user. */
	protected String jabberId;
	/**
	 * Null when the last findUserDetail query matched no row; setUserInformation and
	 * setUserActionButtons handle null, but toggleFavorite and the private render helpers
	 * dereference it directly.
	 */
	protected SytetixUser userDetail;
	/** A flag to know if the user is online. */
	private boolean isUserOnline = false;
	/** A flag to check if the client supports VoIP capabilities */
	protected boolean clientSupportsVoIP;
	/**
	 * Set to false just before a favorite change is sent to the server; it is not read anywhere in
	 * this class.
	 */
	protected boolean shouldUpdateUserDetail = true;


	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null if the launching intent has no such extra; the message button and unsubscribe logic
		// use this value as the chat and presence id.
		jabberId = getIntent().getStringExtra("sytetixExtraJabberId");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		Helper.animateExitActivity(this);
	}

	/**
	 * Looks up every view used by the rendering methods, so it has to run after the content view
	 * is set and before any of them.
	 */
	protected void setupUi() {
		// Get GUI components
		ivContactPicture = (ImageView) findViewById(R.id.image_view_contact_picture);
		tvName = (TextView) findViewById(R.id.text_view_name);
		tvTitle = (TextView) findViewById(R.id.text_view_title);
		tvUnit = (TextView) findViewById(R.id.text_view_unit);
		tvExtension = (TextView) findViewById(R.id.text_view_extension);
		tvPresence = (TextView) findViewById(R.id.text_view_presence);
		tvIsFavorite = (TextView) findViewById(R.id.text_view_is_favorite);
		tvBattery = (TextView) findViewById(R.id.text_view_battery);
		tvCallStatus = (TextView) findViewById(R.id.text_view_call_status);
		ivPresence = (ImageView) findViewById(R.id.image_view_presence);
		ivIsFavorite = (ImageView) findViewById(R.id.image_view_is_favorite);
		ivBattery = (ImageView) findViewById(R.id.image_view_battery);
		ivCallStatus = (ImageView) findViewById(R.id.image_view_call_status);
		llCallStatus = (LinearLayout) findViewById(R.id.linear_layout_call_status);
		llBattery = (LinearLayout) findViewById(R.id.linear_layout_battery);
		btCall = (Button) findViewById(R.id.button_call);
		btMessage = (Button) findViewById(R.id.button_messages);
		btFavorite = (Button) findViewById(R.id.button_favorites);

		// If call support is not enabled, remove calling capabilities from the detail screen
		if (!SytetixCoreApp.getInstance().getConfiguration().supportsCalls()) {
			removeUnsupportedViews();
		}
	}

	/**
	 * Removes calling support from the detail screen
	 */
	private void removeUnsupportedViews() {
		btCall.setVisibility(View.GONE);
		llCallStatus.setVisibility(View.GONE);
		llBattery.setVisibility(View.GONE);
	}

	protected void setListeners() {
		btMessage.setOnClickListener(this);
		btCall.setOnClickListener(this);
		btFavorite.setOnClickListener(this);
	}

	/**
	 * Starts a ChatActivity for a message session between this detail info and
	 * the logged in user.
	 */
	protected void messageButtonPressed() {
		// The chat screen class comes from the app configuration; the same id is passed under
		// three extras, once as a one-element list and twice as a plain string.
		Intent intent = new Intent(this, SytetixCoreApp.getInstance()
				.getConfiguration().getChatActivity());
		ArrayList<CharSequence> jabberIds = new ArrayList<CharSequence>();
		jabberIds.add(jabberId);
		intent.putCharSequenceArrayListExtra("sytetixMyChatIds",
				jabberIds);
		intent.putExtra("sytetixMyMessageKey", jabberId);
		intent.putExtra("sytetixJabberUidList", jabberId);

		intent.putExtra("sytetixExtraShowKeyboard", true);
		// Brings an existing chat activity instance forward instead of stacking a new one on top
		// of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		String previousActivity = getIntent().getStringExtra(
				"sytetixExtraPreviousActivity");
		// A missing extra becomes an empty string so the equals check below cannot throw.
		previousActivity = previousActivity == null ? "" : previousActivity;

		boolean animateEnter = true;
		// If this screen was opened from the chat screen, no new chat is started; finishing simply
		// returns to that chat, and the exit animation is used instead of the enter one.
		if (!previousActivity.equals(ChatActivity.class.toString())) {
			startActivity(intent);
		} else {
			animateEnter = false;
		}

		// The directory screen is closed as well, so back navigation from the chat does not land
		// on it.
		if (DirectoryActivity.getInstance() != null) {
			DirectoryActivity.getInstance().finish();
		}

		finish();

		// The transition is applied after finish so it replaces the default animation of this
		// screen closing.
		if (animateEnter) {
			Helper.animateEnterActivity(this);
		} else {
			Helper.animateExitActivity(this);
		}
	}

	/**
	 * Method call action.
	 */
	protected void callButtonPressed() {
		// Empty, subclass will handle this
	}

	/*
	 * Method favorite action. Add or remove the user from favorites
	 */
	protected void favoriteButtonPressed() {
		toggleFavorite();
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops change callbacks from reaching a destroyed
		// activity.
		if (changeObserver != null) {
			getContentResolver().unregisterContentObserver(changeObserver);
			changeObserver = null;
		}
		super.onDestroy();
	}

	/**
	 * Loads the user detail from the local DB where the given column matches the given value.
	 * 
	 * @param column
	 * @param value
	 */
	protected void findUserDetail(String column, String value) {
		Cursor cursor = null;
		try {
			ContentResolver cr = this.getContentResolver();
			// The value is bound as a selection argument, but the column name is concatenated into
			// the selection, so callers must pass a real column name of the user-detail table.
			cursor = cr.query(
					SytetixColumns.UsersColumns.CONTENT_URI_USER_DETAIL,
					null, column + "=?", new String[] { value }, null);

			// Only the first matching row is read; any further rows are ignored.
			if (cursor.moveToFirst()) {
				userDetail = DBUtils.readSytetixUser(cursor);
				SytetixUserCapabilities usercaps = DBUtils
						.readCapabilities(cursor);
				userDetail.setCapabilities(usercaps);

				// Boolean.parseBoolean yields true only for the text true in any case, so a null
				// or other value in the voip column leaves VoIP unsupported.
				clientSupportsVoIP =  Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("voip")));
			    // Online means any presence other than OFFLINE and QC_AVAILABLE; for example BUSY
			    // counts as online and enables the battery display.
			    isUserOnline = userDetail.getPresence() != SytetixPresence.OFFLINE.getPresenceId() && userDetail.getPresence() != SytetixPresence.QC_AVAILABLE.getPresenceId();
			} else {
				// The VoIP and online flags are not reset here and keep their values from any
				// earlier match.
				userDetail = null;
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, leaving userDetail and the flags as they were
			// before the failure.
			Logger.exception(SOURCE, e);
		} finally {
			DbUtilHelper.closeCursor(cursor);
		}
	}

	/**
	 * Sets the user DETAIL information in different GUI elements:
	 * 
	 * - Name - Picture - Title - Unit - Building - Presence - Battery - On Call
	 * - Extension
	 */
	protected void setUserInformation() {
		// Battery is drawn even without a detail because setUserBattery resets to its no-info
		// state and checks userDetail itself; the remaining helpers need a non-null detail.
		if (userDetail != null) {
			setUserAvailability();
		}
		setUserBattery();
		if (userDetail == null) {
			return;
		}
		setUserImage();
		setUserDetail();
		setUserFavoriteIndicator();
		setUserOnCall();
	}

	/**
	 * Sets the user action buttons:
	 * 
	 * - Call
	 * - Message
	 */
	protected void setUserActionButtons() {
		// With no detail, the message button is disabled and labeled edit, and calling is allowed
		// whenever no call is active.
		if (userDetail == null) {
			btMessage.setEnabled(false);
			btMessage.setText(R.string.edit);
			btCall
			.setEnabled(!SytetixCoreApp.getInstance()
					.getCommunicationService()
					.haveActiveCalls());
		} else {
			// Quick contacts can always be edited and called when no call is active, regardless of
			// VoIP support or presence.
			if (userDetail.getIsQuickContact() == 1) {
				btMessage.setEnabled(true);
				btMessage.setText(R.string.edit);
				btCall
				.setEnabled(!SytetixCoreApp.getInstance()
						.getCommunicationService()
						.haveActiveCalls());
			} else {
				btMessage.setEnabled(true);
				// Enabled only when the client supports VoIP, the user is not OFFLINE and no call
				// is active; for example VoIP true, presence BUSY and no active call gives
				// enabled, while VoIP false always gives disabled.
				btCall
				.setEnabled((!clientSupportsVoIP || userDetail
						.getPresence() == SytetixPresence.OFFLINE.getPresenceId())
						|| SytetixCoreApp.getInstance()
						.getCommunicationService()
						.haveActiveCalls() == true ? false
								: true);
			}
		}

	}

	/**
	 * Blanks only name, title and unit; picture, presence, battery and extension are left as they
	 * are.
	 */
	protected void clearDetail() {
		tvName.setText("");
		tvTitle.setText("");
		tvUnit.setText("");

	}

	/**
	 * Puts presence, battery and favorite into their no-information state without touching
	 * userDetail.
	 */
	protected void setUnavailableInformation() {
		ivPresence.setImageResource(R.drawable.ic_no_available_informations);
		tvPresence.setText(getString(R.string.no_presence_info));
		// battery
		ivBattery.setImageResource(R.drawable.ic_no_available_informations);
		tvBattery.setText(R.string.battery_no_info);

		tvIsFavorite.setText(getString(R.string.not_a_favorite));
		ivIsFavorite.setImageResource(R.drawable.favorites_not_frame);
	}

	/**
	 * Sets the user picture into the GUI.
	 */
	private void setUserImage() {
		// The picture is loaded only when both values from the communication service are
		// non-empty; otherwise the image view keeps whatever it showed before.
		String token = SytetixCoreApp.getInstance().getCommunicationService()
				.getUsername();
		String srvurl = SytetixCoreApp.getInstance().getCommunicationService()
				.getPassword();

		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(srvurl)) {
			// The cache instance is obtained from SingletonCache for these two values and then
			// loads the user's image name into the view.
			ImageCacheManager iLoader = SingletonCache.getDefaultCache(token,
					srvurl, getApplicationContext());

			iLoader.setImage(userDetail.getImageName(), ivContactPicture);
		}
	}

	/**
	 * Sets the user information into the GUI:
	 * 
	 * - Name - Title - Unit - Building - Extension
	 */
	private void setUserDetail() {
		String unitText = "";
		String extensionText = "";
		String unit = userDetail.getUnit();
		String building = userDetail.getBuilding();

		tvName.setText(userDetail.getDisplayName());
		tvTitle.setText(userDetail.getTitle());

		// Quick contacts show the favorites label as their unit and a phone prefix; other users
		// get an extension prefix, and both format the same telephone number.
		if (userDetail.getIsQuickContact() == 1) {
			unit = getString(R.string.favorites);
			String phone = Helper.formatPhoneNumber(userDetail
					.getTelephoneNumber());
			extensionText = getString(R.string.phone) + " " + phone;
		} else {
			String extension = Helper.formatPhoneNumber(userDetail
					.getTelephoneNumber());
			extensionText = getString(R.string.extension) + " " + extension;
		}

		// Joins unit and building with a comma only when both exist: unit ICU and building North
		// give ICU, North; building North alone gives North; neither gives an empty string.
		if (unit != null) {
			unitText += unit;
		}
		if (building != null) {
			if (unit != null) {
				unitText += ", ";
			}
			unitText += building;
		}

		// The extension row is hidden for the Sytetix Me client or when there is no telephone
		// number; this method only sets it to GONE and never back to VISIBLE.
		if ("Sytetix Me".equals(userDetail.getCapabilities().getClient())
				|| TextUtils.isEmpty(userDetail.getTelephoneNumber())) {
			tvExtension.setVisibility(View.GONE);
		} else {
			tvExtension.setText(extensionText);
		}
		tvUnit.setText(unitText);
	}

	/**
	 * Sets the user presence status into the GUI.
	 */
	private void setUserAvailability() {
		// Only AVAILABLE, BUSY and OFFLINE have their own text and icon; any other presence id,
		// such as QC_AVAILABLE, shows the no-information state.
		if (userDetail.getPresence() == SytetixPresence.AVAILABLE.getPresenceId()) {
			tvPresence.setText(getString(R.string.available));
			ivPresence.setImageResource(R.drawable.green_ball_frame);
		} else if (userDetail.getPresence() == SytetixPresence.BUSY
				.getPresenceId()) {
			tvPresence.setText(getString(R.string.busy));
			ivPresence.setImageResource(R.drawable.red_ball_frame);
		} else if (userDetail.getPresence() == SytetixPresence.OFFLINE
				.getPresenceId()) {
			tvPresence.setText(getString(R.string.offline));
			ivPresence.setImageResource(R.drawable.gray_ball_frame);
		} else {
			ivPresence.setImageResource(R.drawable.ic_no_available_informations);
			tvPresence.setText(getString(R.string.no_presence_info));
		}
	}

	/**
	 * Sets the favorite information for the active user
	 */
	protected void setUserFavoriteIndicator() {
		// The favorite flag only matters for regular users; quick contacts are always shown as
		// favorites and their favorite button is hidden.
		if (userDetail.getIsQuickContact() == 0) {
			if (userDetail.getIsFavorite() == 1) {
				tvIsFavorite.setText(getString(R.string.favorite));
				ivIsFavorite.setImageResource(R.drawable.favorite_frame);
				btFavorite
				.setText(getString(R.string.remove_from_favorites));
			} else {
				tvIsFavorite.setText(getString(R.string.not_a_favorite));
				ivIsFavorite.setImageResource(R.drawable.favorites_not_frame);
				btFavorite.setText(getString(R.string.add_to_favorites));
			}
			btFavorite.setVisibility(View.VISIBLE);
		} else {
			tvIsFavorite.setText(getString(R.string.favorite));
			ivIsFavorite.setImageResource(R.drawable.favorite_frame);
			btFavorite.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the battery information for the active user
	 */
	private void setUserBattery() {
		// The no-info state is set first, so it remains unless the user is online, has a detail
		// and supports VoIP; lowBattery 0 shows full, 1 shows low, and any other value keeps
		// no-info.
		ivBattery.setImageResource(R.drawable.ic_no_available_informations);
		tvBattery.setText(R.string.battery_no_info);
		if (isUserOnline && userDetail != null && clientSupportsVoIP) {
			if (userDetail.getLowBattery() == 0) {
				ivBattery.setImageResource(R.drawable.battery_full);
				tvBattery.setText(R.string.battery_is_connected);
			}
			if (userDetail.getLowBattery() == 1) {
				ivBattery.setImageResource(R.drawable.battery_low);
				tvBattery.setText(R.string.battery_disconnected);
			}
		}
	}

	/**
	 * Sets the call information for the active user.
	 */
	private void setUserOnCall() {
		// Starts from not callable and switches to callable when the user is not OFFLINE with VoIP
		// support, or is a quick contact.
		ivCallStatus.setImageResource(R.drawable.call_not_callable);
		tvCallStatus.setText(getString(R.string.cannot_be_called));

		if ((userDetail.getPresence() != SytetixPresence.OFFLINE
				.getPresenceId() && clientSupportsVoIP)
				|| (userDetail.getIsQuickContact() == 1)) {
			ivCallStatus.setImageResource(R.drawable.call_callable);
			tvCallStatus.setText(getString(R.string.can_be_called));
		}

		else if (userDetail.getPresence() != SytetixPresence.OFFLINE
				.getPresenceId()) {
			tvCallStatus.setText(getString(R.string.cannot_be_called));
		}
	}

	/**
	 * Unsubscribes from the user's presence, unless the user is a favorite
	 * or has messages.
	 * 
	 * @param jabberId
	 */
	public void unsubscribeFromUser(String jabberId) {
		// Presence is kept when the id is a favorite (compared case-insensitively) or when any
		// message row has it as communicator; only otherwise is an unsubscribe sent.
		boolean sendPresenceUnsubscribeMessage = true;
		String arrayIds[] = SytetixCoreApp.getInstance()
				.getCommunicationService().getFavorites();
		for (int i = 0; i < arrayIds.length; i++) {
			if (jabberId.equalsIgnoreCase(arrayIds[i])) {
				sendPresenceUnsubscribeMessage = false;
				break;
			}
		}
		if (sendPresenceUnsubscribeMessage) {

			Cursor cursor = null;
			try {
				cursor = this
						.getContentResolver()
						.query(SytetixColumns.UserMessageColumns.CONTENT_URI_TEXT_FOR_USER,
								null, "communicator = ? ",
								new String[] { jabberId }, null);
				// A null cursor is treated like an empty result, so the unsubscribe is still sent.
				if ((cursor != null) && (cursor.getCount() > 0)) {
					sendPresenceUnsubscribeMessage = false;
				} else {
					sendPresenceUnsubscribeMessage = true;
				}

			} finally {
				try {
					// Close failures are ignored so they cannot hide the result of the query.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} catch (Exception e) {
					// ignore close error
				}
			}
		}
		if (sendPresenceUnsubscribeMessage) {
			SytetixCoreApp.getInstance().getCommunicationService()
					.unsubscribeFromUser(jabberId);
		}
	}

	/**
	 * Sets the favorite to the opposite status.
	 */
	public void toggleFavorite() {
		// 1 minus the flag maps 0 to 1 and 1 to 0; userDetail must be non-null here.
		int isFavorite = 1 - userDetail.getIsFavorite();
		userDetail.setIsFavorite(isFavorite);
		setUserFavoriteIndicator();
		serverUpdateIsFavorite();
	}

	/**
	 * Informs the server favorite status change for the active user.
	 */
	private void serverUpdateIsFavorite() {
		// The flag is cleared before the server call so that it is already false once the change
		// is sent.
		shouldUpdateUserDetail = false;
		final String userId = userDetail.getJabberId();
		SytetixCoreApp.getInstance().getCommunicationService()
				.sendFavorites(false, userId);
	}

	// //////////////////////////////////View.OnClickListener methods

	@Override
	public void onClick(View v) {
		// Dispatches by view id to the overridable button handlers; views with other ids are
		// ignored.
		int id = v.getId();
		if (id == R.id.button_messages) {
			messageButtonPressed();
		} else if (id == R.id.button_call) {
			callButtonPressed();
		} else if (id == R.id.button_favorites) {
			favoriteButtonPressed();
		}
	}

	@Override
	public void onCallStateChanged() {
		// Acts only after the last call ends, re-enabling the call button by the same rules as
		// setUserActionButtons; while calls remain active the button is left unchanged.
		if (!SytetixCoreApp.getInstance().getCommunicationService()
				.haveActiveCalls()) {
			if(userDetail == null || userDetail.getIsQuickContact() == 1) {
				btCall.setEnabled(true);
			}else {
				btCall
				.setEnabled((!clientSupportsVoIP || userDetail
						.getPresence() == SytetixPresence.OFFLINE.getPresenceId())
						? false
								: true);
			}
		}
		super.onCallStateChanged();
	}

	/**
	 * new Handler() binds to the looper of the constructing thread, so onChange is delivered
	 * there; the observer must be created on a thread that has a looper, such as the UI thread.
	 */
	protected abstract class AbstractChangeObserver extends ContentObserver {

		public AbstractChangeObserver() {
			super(new Handler());
		}

		@Override
		public abstract void onChange(boolean selfChange);
	}

}
