/*
 * Shows an alert screen that is filled from the launching intent's extras each time the activity
 * resumes. For chat messages it looks up the sender in the users content provider on a background
 * task. When a matching profile is found, it replaces the title and unit lines. A content observer
 * repeats that lookup whenever user rows change. The View button opens the configured home screen
 * and passes on the notification type, sender and chat IDs, while Cancel just closes the screen.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.utils.DBUtils;

import java.util.ArrayList;

/**
 * Wakes the screen to show a chat message (type 1), alarm (type 2) or missed call (type 3), chosen
 * by the "sytetixExtraNotificationType" extra.
 */
public class AlertDialogActivity extends Activity implements View.OnClickListener {

	/**
	 * Log tag passed to Logger.exception when the profile query fails.
	 */
	private static final String SOURCE = AlertDialogActivity.class
			.getSimpleName();

	/**
	 * Built with ACQUIRE_CAUSES_WAKEUP so that acquiring it turns the screen on. Each acquire uses
	 * a timeout, so the lock releases itself without an explicit release call.
	 */
	@SuppressWarnings("deprecation")
	private PowerManager.WakeLock wakeLock;
	private TextView textViewTitle;
	private TextView textViewUnit;
	private TextView textViewBody;
	/**
	 * Set by loadData. It gates both the observer-triggered lookups and the profile update of the
	 * views.
	 */
	private boolean isChatMessage = false;
	/**
	 * Sender jabber ID of the current chat message, or empty for other types. It is the query
	 * argument and is also used to check that a loaded profile still matches.
	 */
	private String lastMessageSender = "";
	private ChangeObserver changeObserver;
	/**
	 * Written on the background thread in updateSenderProfile and read on the main thread in
	 * onPostExecute. It is never cleared when a new intent arrives.
	 */
	private SytetixUser userProfile;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog_activity);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.FULL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "AlertDialogWakeLock");

		// Registered with notifyForDescendants true, so a change to any row under the users URI
		// triggers onChange.
		changeObserver = new ChangeObserver();

		// Must run before loadData, because every loader writes to these text views.
		setupUi();

		getContentResolver().registerContentObserver(
				SytetixColumns.UsersColumns.CONTENT_URI, true, changeObserver);
	}

	/**
	 * Init ui components
	 */
	protected void setupUi() {
		findViewById(R.id.buttonCancel).setOnClickListener(this);
		findViewById(R.id.buttonView).setOnClickListener(this);

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewUnit = (TextView) findViewById(R.id.textViewUnit);
		textViewBody = (TextView) findViewById(R.id.textViewBody);
	}

	/**
	 * set up values from extras on resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Timeout of 15 * 1000 = 15000 ms, after which the lock is released automatically.
		wakeLock.acquire(15 * 1000);
		loadData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that loadData in the following onResume reads the new
		// extras. Android pauses the activity before delivering a new intent, so onResume always
		// follows.
		setIntent(intent);
		wakeLock.acquire(15 * 1000);
	}

	@Override
	protected void onDestroy() {
		// The null check and the reset mean the observer is unregistered at most once.
		if (changeObserver != null) {
			getContentResolver().unregisterContentObserver(changeObserver);
			changeObserver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.buttonCancel) {
			this.finish();
		} else if (id == R.id.buttonView) {
			manageViewFromNotification();
		}
	}

	/**
	 * load UI values from extras.
	 */
	protected void loadData() {
		// A missing extra yields -1, which falls to the default branch and leaves the text views
		// unchanged.
		int notificationExtra = getIntent().getIntExtra(
				"sytetixExtraNotificationType", -1);
		switch (notificationExtra) {
		case 1: {
			isChatMessage = true;
			String jabberId = getIntent().getStringExtra(
					"sytetixMyMessageKey");
			lastMessageSender = jabberId;
			String displayName = getIntent().getStringExtra(
					"sytetixMessageDisplayNameKey");
			String body = getIntent().getStringExtra(
					"sytetixMessageContentKey");
			String title = getIntent().getStringExtra(
					"sytetixMessageTitleKey");
			String unit = getIntent().getStringExtra(
					"sytetixMessageUitNameKey");

			loadMessageData(jabberId, displayName, body, title, unit);
			// The lookup runs off the main thread, and its result may later overwrite the title
			// and unit set just above.
			new UpdateSenderProfileAsyncTask().execute();

			break;
		}
		case 2: {
			isChatMessage = false;
			lastMessageSender = "";
			String title = getIntent().getStringExtra(
					"sytetixAlarmTypeKey");
			String description = getIntent().getStringExtra(
					"sytetixAlarmBodyKey");
			String source = getIntent().getStringExtra(
					"sytetixAlarmLocationKey");
			long creationTime = getIntent().getLongExtra(
					"sytetixAlarmTimeKey", 0L);

			loadAlarmData(title, description, source, creationTime);
			break;
		}
		case 3: {
			isChatMessage = false;
			lastMessageSender = "";
			String displayName = getIntent().getStringExtra(
					"sytetixExtraDisplayName");
			String title = getIntent().getStringExtra(
					"sytetixExtraTitle");
			String extension = getIntent().getStringExtra(
					"sytetixExtraExtension");
			long timestamp = getIntent().getLongExtra(
					"sytetixExtraTime", 0);
			loadCallData(displayName, title, extension, timestamp);
			break;
		}
		default:
			isChatMessage = true;
			lastMessageSender = "";
			break;
		}
	}

	private void updateSenderProfile() {
		Cursor localCursor = null;
		try {
			// Only the first matching row is read. If no row matches, userProfile keeps whatever
			// it held before. Errors are logged, and the cursor is closed in every case.
			localCursor = getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI,
					null, "jabberId = ? ",
					new String[] { lastMessageSender }, null);
			if (localCursor.moveToFirst()) {
				userProfile = DBUtils.readSytetixUser(localCursor);
			}
		} catch (Exception ex) {
			Logger.exception(SOURCE, ex);
		} finally {
			DbUtilHelper.closeCursor(localCursor);
		}
	}

	private void updateSenderInfo() {
		// Because userProfile survives across intents, the jabber ID comparison stops a profile
		// loaded for an earlier sender from being shown for a new one.
		if (isChatMessage && userProfile != null
				&& userProfile.getJabberId().equalsIgnoreCase(lastMessageSender)) {
			updateInformationAboutUser(userProfile.getDisplayName(),
					userProfile.getTitle(), userProfile.getUnit());
		}
	}

	/**
	 * load UI values from message extras.
	 */
	private void loadMessageData(String jabberId, String displayName,
			String body, String title, String unit) {
		String textTitle = displayName;
		// Without a display name, the title falls back to the jabber ID and the unit line is left
		// untouched.
		if (TextUtils.isEmpty(displayName)) {
			textTitle = jabberId;
		} else {
			// For example, title "Nurse" and unit "ICU" give "Nurse in ICU".
			textViewUnit.setText(title + " in " + unit);
		}
		textViewTitle.setText(String.format(getString(R.string.new_message_from), textTitle));
		textViewBody.setText(body);
	}

	/**
	 * load UI values from alarm extras.
	 */
	private void loadAlarmData(String title, String description,
			String source, long creationTime) {
		textViewTitle.setText(title);

		// FORMAT_SHOW_TIME shows only the time of day. A missing time extra defaults to 0
		// milliseconds since the epoch.
		String date = DateUtils.formatDateTime(this, creationTime,
				DateUtils.FORMAT_SHOW_TIME);
		textViewUnit.setText(source + " @ " + date);

		textViewBody.setText(description);
	}
	
	/**
	 * load UI values from missed call extras.
	 */
	private void loadCallData(String displayName, String title, String extension, long timestamp) {
		textViewTitle.setText(getString(R.string.missed_call));
		textViewUnit.setText(displayName + ", " + title);
		
		String date = DateUtils.formatDateTime(this, timestamp,
				DateUtils.FORMAT_SHOW_TIME);
		// The body reads "Ext: " followed by the extension, " @ " and the formatted time.
		textViewBody.setText("Ext: " + extension + " @ " + date);
	}

	/**
	 * Manage open notification in activity child.
	 */
	private void manageViewFromNotification() {
		Intent homeIntent = new Intent(this, SytetixCoreApp.getInstance()
				.getConfiguration().getHomeScreen());
		// CLEAR_TOP removes any activities above an existing home screen instance in the task.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		String password = SytetixCoreApp.getInstance()
				.getCommunicationService().getPassword();
		// The decryption manager is started with the communication service's password before the
		// home screen opens.
		SytetixCoreApp.getInstance().startDecryptionManager(password);

		int notificationExtra = getIntent().getIntExtra(
				"sytetixExtraNotificationType", -1);

		// Extras are forwarded only when a type was given. The jabber ID and chat ID list are
		// forwarded only when a sender extra is present.
		if (notificationExtra != -1) {
			homeIntent.putExtra("sytetixExtraNotificationType",
					notificationExtra);
			CharSequence jabberId = getIntent().getStringExtra(
					"sytetixMyMessageKey");
			if (jabberId != null) {
				homeIntent.putExtra("sytetixMyMessageKey",
						jabberId);
				ArrayList<CharSequence> chatIdsList = getIntent()
						.getCharSequenceArrayListExtra(
								"sytetixMyChatIds");
				homeIntent.putExtra("sytetixMyChatIds",
						chatIdsList);
			}
		}
		startActivity(homeIntent);
		// Closes the alert so that it does not stay behind the home screen.
		finish();
	}

	private void updateInformationAboutUser(String displayName, String title,
			String unit) {
		textViewTitle.setText(String.format(getString(R.string.new_message_from), displayName));
		textViewUnit.setText(title + " in " + unit);
	}

	/**
	 * Passing a null Handler means onChange is not posted through a Handler. Its only work is to
	 * start a new profile lookup while a chat message is shown.
	 */
	protected class ChangeObserver extends ContentObserver {

		public ChangeObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (isChatMessage) {
				new UpdateSenderProfileAsyncTask().execute();
			}
		}

	}
	
	/**
	 * Runs the profile query in doInBackground, then refreshes the views in onPostExecute on the
	 * main thread. The parameters, progress values and result are unused.
	 */
	private class UpdateSenderProfileAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			updateSenderProfile();
			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// NOOP
		}

		@Override
		protected void onPostExecute(Integer result) {
			updateSenderInfo();
		}
		
	}

}
