/*
 * Posts and cancels two status bar notifications, one for messages and one for alarms, each under
 * its own fixed ID so a new post of a kind replaces the one already shown. An instance holds the
 * text, icons, vibration flag and sound resource given to its constructor. The show methods wrap
 * the caller's Intent in a PendingIntent and post through the app-wide NotificationManager. The
 * static close methods cancel by the same IDs, so they need no instance.
 */
package com.library.voaltecoreui.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.library.voaltecoreui.managers.SytetixNotificationManager;

public class SytetixStatusBarNotifications {

	/**
	 * Each constant is both the notification ID and the PendingIntent request code, so
	 * FLAG_UPDATE_CURRENT refreshes the extras of the single pending intent kept for that kind.
	 */
	protected static final int ALARM_NOTIFICATION_APP_ID = 2049154654;
	protected static final int MESSAGE_NOTIFICATION_APP_ID = 2049154399;
	protected String contentText;
	protected String contentTitle;
	protected Context context;
	protected int icon;
	protected String tickerText;
	protected boolean vibrate;
	protected int audioFileId;
	protected Bitmap iconLarge;

	/**
	 * Holds the last message builder; the alarm path uses its own local Notification.Builder and
	 * leaves this field as it was.
	 */
	protected NotificationCompat.Builder builder;

	public SytetixStatusBarNotifications(String contentMessage, String contentTitle, Context context, int icon, String tickerText, boolean vibrate,
			int audioFileId, Bitmap iconLarge) {
		this.contentText = contentMessage;
		this.contentTitle = contentTitle;
		this.context = context;
		this.icon = icon;
		this.tickerText = tickerText;
		this.vibrate = vibrate;
		this.audioFileId = audioFileId;
		this.iconLarge = iconLarge;
	}
	
	public void showOngoingMessageNotification(Intent intent) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, MESSAGE_NOTIFICATION_APP_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNM = (NotificationManager) SytetixCoreApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(SytetixCoreApp.getInstance())
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setSmallIcon(icon)
				.setLargeIcon(iconLarge)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		// The pattern alternates off and on times in milliseconds: wait 0, vibrate 200, pause 150,
		// vibrate 600.
		if (vibrate) builder.setVibrate(new long[] { 0, 200, 150, 600 });
		// An ID of 0 or below means no custom sound; a positive ID is appended to a fixed
		// package's android.resource URI.
		if (audioFileId > 0) {
			Uri sound = Uri.parse("android.resource://com.sytetix.voalteone/" + audioFileId);
			builder.setSound(sound);
		}
		mNM.notify(MESSAGE_NOTIFICATION_APP_ID, builder.getNotification());
	}
	
	public void updateNotification() {
		
	}

	/**
	 * Unlike the message path, this one ignores vibrate and audioFileId, so alarms get neither the
	 * custom vibration nor the custom sound.
	 */
	public void showOngoingAlarmNotification(Intent intent) {
		PendingIntent contentIntent = PendingIntent.getActivity(context, ALARM_NOTIFICATION_APP_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNM = (NotificationManager) SytetixCoreApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(SytetixCoreApp.getInstance())
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setSmallIcon(icon)
				.setLargeIcon(iconLarge)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		mNM.notify(ALARM_NOTIFICATION_APP_ID, builder.getNotification());
	}

	/**
	 * Also clears the status bar notifications held by SytetixNotificationManager; closing alarms
	 * does not.
	 */
	public static void closeMessageNotification() {
		NotificationManager mNM = (NotificationManager) SytetixCoreApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(MESSAGE_NOTIFICATION_APP_ID);
		SytetixNotificationManager.getInstance().clearStatusBarNotifications();
	}

	public static void closeAlarmNotification() {
		NotificationManager mNM = (NotificationManager) SytetixCoreApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(ALARM_NOTIFICATION_APP_ID);
	}
}
