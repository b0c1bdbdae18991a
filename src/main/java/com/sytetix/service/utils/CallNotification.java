/*
 * Posts and cancels an ongoing-call notification whose tap reopens the in-call screen with the
 * current call session. showCallNotification builds the notification from the remote contact,
 * preferring the SIP display name, then a name cached from an earlier lookup, then the bare
 * number. For a new number it starts a background thread that queries the users provider and
 * reposts the notification with the name it finds. The fields lastCallNumber, lastCallName and
 * notificationCanceled are shared with that thread, and cancelCallNotification clears them so the
 * next call starts a fresh lookup.
 */
package com.sytetix.service.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.library.sip.SipCallSession;
import com.sytetix.library.sip.SipUri;
import com.sytetix.service.R;
import com.sytetix.service.SytetixService;

/**
 * Notification for Call Lifecycle
 * 
 */
public class CallNotification {
	/**
	 * Every post and cancel uses this one ID, so each notify replaces the previous call
	 * notification instead of adding another.
	 */
	public static final int CALL_NOTIFICATION_ID = 1264562154;
	private static final String SOURCE = CallNotification.class.getSimpleName();

	private Notification callNotification;
	private NotificationManager notificationManager;
	private Notification.Builder notificationBuilder;

	private String lastCallNumber = "";
	private String lastCallName = "";
	/**
	 * Set by cancelCallNotification and checked by the lookup thread, so a name lookup that
	 * finishes after the call ended does not bring the notification back.
	 */
	private boolean notificationCanceled = false;
	/**
	 * When true, showCallNotification does nothing at all; the value is fixed at construction.
	 */
	private boolean suppressCallNotification = false;
	private Context context;

	/**
	 * Basic CallNotification that is used to display and/or resume existing calls
	 * @param context
	 * @param suppressCallNotification
	 */
	public CallNotification(Context context, boolean suppressCallNotification) {
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One builder is reused for every post, including posts from the lookup thread, so
		// settings from earlier calls carry over unless they are set again.
		notificationBuilder = new Notification.Builder(context);
		this.context = context;
		this.suppressCallNotification = suppressCallNotification;
	}

	public void showCallNotification(SipCallSession currentCallInfo) {

		int icon = android.R.drawable.stat_sys_phone_call;
		CharSequence tickerText = context.getText(R.string.ongoing_call);

		if (suppressCallNotification == false) {

			notificationBuilder.setSmallIcon(icon).setLargeIcon((Bitmap) null)
			.setTicker(tickerText)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(false).setOngoing(true);
			Intent notificationIntent = new Intent("com.sytetix.library.phone.action.INCALL");
			notificationIntent.putExtra("com.sytetix.library.extra.callInfo", currentCallInfo);
			notificationIntent.putExtra("com.sytetix.library.extra.callNotification", true);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any existing pending
			// intent, so a tap delivers the latest call session.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String contactName;
			SipUri.SipContactInformation sci = SipUri.parseSipContact(currentCallInfo.getRemoteContact());
			notificationCanceled = false;
			if(sci.displayName != null && !"".equals(sci.displayName)) {
				contactName = sci.displayName;
			} else {
				// Use the number if present.
				String number = sci.userName;
				contactName = number;
				// Only a number different from the last one triggers a lookup. For example, after
				// cancel resets lastCallNumber to "", a call from 1234 starts a query, while a
				// repeat show for 1234 goes to the else branch and reuses the cached name.
				if(lastCallNumber != null && !lastCallNumber.equals(number)) {
					lastCallNumber = number;
					// Try to get info from user.
					Thread readUser = new Thread(new Runnable() {
						@Override
						public void run() {
							Cursor cursor = null;
							try {
								SytetixService sytetixService = SytetixService.sInstance;
								// The thread reads lastCallNumber when it runs, not the local
								// number captured here.
								cursor = sytetixService.getContentResolver().query(
										SytetixColumns.UsersColumns.CONTENT_URI,
										new String[] {
												"displayName",
												"telephoneNumber" },
												"telephoneNumber = ?",
												new String[] { lastCallNumber }, null);
								if(cursor != null && cursor.getCount() > 0) {
									cursor.moveToFirst();
									lastCallName = cursor.getString(cursor.getColumnIndex("displayName"));
									// The thread rebuilds the notification under the same ID,
									// replacing the number-only version posted below.
									notificationBuilder.setContentTitle(context.getText(R.string.ongoing_call)).setContentText(lastCallName).setContentIntent(contentIntent);
									callNotification = notificationBuilder.getNotification();
									if(notificationCanceled == false) {
										Logger.debug(SOURCE, "Create Call Notification");
										notificationManager.notify(CALL_NOTIFICATION_ID, callNotification);
									}
								}
							} catch(Exception e) {
								Logger.exception(SOURCE, e);
							} finally {
								try {
									if(cursor != null && !cursor.isClosed()) {
										cursor.close();
									}
								} catch(Exception e) {}
							}
						} 
					});
					readUser.start();	
				} else {
					// Already have a name.
					if( number.equals(lastCallNumber) && !"".equals(lastCallName) ) {
						contactName = lastCallName;
					}
				}

			}
			// Posted at once with the best name known now; the lookup thread, if one was started,
			// may replace it later.
			notificationBuilder.setContentTitle(context.getText(R.string.ongoing_call)).setContentText(contactName).setContentIntent(contentIntent);
			callNotification = notificationBuilder.getNotification();
			notificationManager.notify(CALL_NOTIFICATION_ID, callNotification);
		}
	}

	public void cancelCallNotification() {
		notificationCanceled = true;
		notificationManager.cancel(CALL_NOTIFICATION_ID);
		// Clearing the cache forces a fresh lookup on the next call, even for the same number.
		lastCallName = "";
		lastCallNumber = "";
		Logger.debug(SOURCE, "Call Notification Cancelled");
	}

	/**
	 * Cancels by ID without an instance, so any instance's flag and cached name stay as they were.
	 */
	public static void cancelCallNotification(Context context) {
		NotificationManager manager;
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(CALL_NOTIFICATION_ID);
	}

}
