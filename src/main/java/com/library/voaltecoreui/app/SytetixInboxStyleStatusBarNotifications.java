package com.library.voaltecoreui.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.library.voaltecoreui.R;

import java.util.LinkedHashMap;

/**
 * This class takes care of managing Inbox Style Status Bar Notifications.
 */
public class SytetixInboxStyleStatusBarNotifications extends
		SytetixStatusBarNotifications {
	/**
	 * Both fields are kept by reference. updateNotification re-reads the map, so lines the caller
	 * adds after construction appear on the next update.
	 */
	private NotificationCompat.InboxStyle notificationStyle;
	private LinkedHashMap<String, String> allNotifications;

	/**
	 * With the shorter constructor ledOffMs stays 0, so lights are never set.
	 */
	private int ledColor = 0;
	private int ledOnMs = 0;
	private int ledOffMs = 0;

	/**
	 * This constructor instantiates the NotificationStyle object.
	 * 
	 * @param aContentMessage
	 *            a message to display in the notification.
	 * @param aContentTitle
	 *            a title to display in the notification.
	 * @param aContext
	 *            a {@link android.content.Context} object.
	 * @param aIcon
	 *            an icon to display in the notification.
	 * @param aTickerText
	 *            a ticker to display in the notification.
	 * @param aPlayVibration
	 *            a boolean to decide of playing vibration.
	 * @param aAudioFileId
	 *            an audio to play with the notification.
	 * @param aIconLarge large icon for the notification
	 * @param allNotifications the lines to show in the inbox style.
	 * @param aInitialLedOffMs The device LED will flash off every X
	 *        milliseconds in a notification. If the off time interval is
	 *        <=0 the lights are not set.
	 */
	public SytetixInboxStyleStatusBarNotifications(
			final String aContentMessage,
			final String aContentTitle,
			final Context aContext,
			final int aIcon,
			final String aTickerText,
			final boolean aPlayVibration,
			final int aAudioFileId,final Bitmap aIconLarge,final LinkedHashMap<String, String> allNotifications, final int aInitialLedOffMs) {
		super(aContentMessage, aContentTitle, aContext, aIcon, aTickerText,
				aPlayVibration, aAudioFileId, aIconLarge);

		this.ledColor = aContext.getResources().getColor(R.color.rubine);
		// One second on, matching DEFAULT_FLASH_LED_ON_SEC.
		this.ledOnMs = 1000;
		this.ledOffMs = aInitialLedOffMs;
		this.allNotifications = allNotifications;
		this.notificationStyle = new NotificationCompat.InboxStyle();

	}

	public SytetixInboxStyleStatusBarNotifications(final String aContentMessage,
			final String aContentTitle, final Context aContext,
			final int aIcon, final String aTickerText,
			final boolean aPlayVibration, final int aAudioFileId,final Bitmap aIconLarge,final LinkedHashMap<String, String> allNotifications) {
		super(aContentMessage, aContentTitle, aContext, aIcon, aTickerText,
				aPlayVibration, aAudioFileId,aIconLarge);
		this.allNotifications = allNotifications;
		this.notificationStyle = new NotificationCompat.InboxStyle();
	}

	/**
	 * This method creates a new notification and displays it to the user.
	 */
	@Override
	public void showOngoingMessageNotification(final Intent aContentIntent) {

		// The same number serves as request code and notification ID. FLAG_UPDATE_CURRENT replaces
		// the extras of any earlier pending intent with this code, so only the latest intent is
		// used.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 2049154399,
				aContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) SytetixCoreApp
				.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Lines follow the map's insertion order.
		notificationStyle = new NotificationCompat.InboxStyle();
		for(String text : allNotifications.values()){
			notificationStyle.addLine(text);
		}
		notificationStyle.setSummaryText("");

		this.builder = new NotificationCompat.Builder(SytetixCoreApp.getInstance())
				.setContentTitle(contentTitle)
				.setContentIntent(pendingIntent).setSmallIcon(icon)
				.setLargeIcon(iconLarge).setPriority(NotificationCompat.PRIORITY_MAX)
				.setTicker(tickerText).setStyle(notificationStyle)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true);

		// An off interval of 0 or below leaves the lights unset.
		if ((this.ledOffMs > 0)) {
			this.builder.setLights(ledColor, ledOnMs,
					ledOffMs);
		}

		if (vibrate) {
			this.builder.setVibrate(SytetixCoreConstants.VIBRATE_PATTERN);
		}
		// A resource ID of 0 or below means no sound. The URI resolves against the package named
		// in it, not against the context's package.
		if (audioFileId > 0) {
			Uri notificationSound = Uri.parse("android.resource://com.sytetix.voalteone/"
					+ audioFileId);
			this.builder.setSound(notificationSound);
		}
		
		// Posting under the same ID replaces any notification already shown.
		nm.notify(2049154399, builder.build());

	}

	/**
	 * Does nothing beyond the superclass until showOngoingMessageNotification has created the
	 * builder.
	 */
	@Override
	public void updateNotification() {
		super.updateNotification();
		if(builder!=null){
			// A fresh style is built so lines are not added twice, then the notification is
			// reposted under the same ID.
			notificationStyle = new NotificationCompat.InboxStyle();
			for(String text : allNotifications.values()){
				notificationStyle.addLine(text);
			}
			notificationStyle.setSummaryText("");
			this.builder.setStyle(this.notificationStyle);
			NotificationManager nm = (NotificationManager) SytetixCoreApp
					.getInstance()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			nm.notify(2049154399, builder.build());
		}
	}
}
