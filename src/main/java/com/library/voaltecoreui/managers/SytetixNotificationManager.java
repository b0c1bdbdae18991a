/*
 * Raises alerts for incoming messages by posting a status-bar notification, optionally launching
 * an alert-dialog activity, waking the screen, and playing a sound, a beep or a vibration chosen
 * from call state, ringer mode and stored presence. A lazily created singleton keeps a map from
 * bare jid to display text plus a count of distinct senders. Both notifyMessageReceived and
 * notifyGCMMessageReceived add to this state, generateTitle reads the count, and
 * clearStatusBarNotifications resets both. For the inbox-style app type, notifications posted with
 * an empty title are held in jidsToVerify until updateNotificationForJid rewrites their text and
 * refreshes them. Dispatch messages sound at most once until resetOfflineMessageAlarm is called.
 */
package com.library.voaltecoreui.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.app.SytetixInboxStyleStatusBarNotifications;
import com.library.voaltecoreui.app.SytetixStatusBarNotifications;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.sip.SipCallSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SytetixNotificationManager {
	private static final String SOURCE = SytetixNotificationManager.class.getSimpleName();

	/**
	 * The cap is checked against the map size before each put, and a put is allowed while the size
	 * is at most 7. Because of that, up to 8 distinct jids are stored, and further new senders are
	 * counted but not stored.
	 */
	public static final int MAX_NOTIFICATIONS_NUMBER = 7;

	/**
	 * Created on the first getInstance call and reused for the life of the process.
	 */
	private static SytetixNotificationManager instance;

	protected SytetixCoreSharedPreferences sharedPreferences;
	protected Context context;
	protected Vibrator vibrator;

	private TelephonyManager telephonyManager;
	protected PowerManager powerManager;
	protected AudioManager audioManager;
	protected NotificationManager notificationManager;
	private boolean eventWakesScreen;
	/**
	 * Maps each bare jid to its latest display text, keeping the order in which senders first
	 * appeared. The same map object is handed to every inbox-style notification.
	 */
	private LinkedHashMap<String, String> mAllStatusBarNotifications;
	/**
	 * Counts distinct bare jids since the last clear, including those not stored once the cap is
	 * hit. It picks the title wording and decides whether the tap intent names a single sender.
	 */
	private int mNotificationsNumber = 0;
	/**
	 * Holds inbox-style notifications that were posted with an empty title, keyed by bare jid,
	 * until updateNotificationForJid refreshes and removes them.
	 */
	private Map<String, SytetixStatusBarNotifications> jidsToVerify;

	/**
	 * While true, the next dispatch message in normal ringer mode may sound or vibrate. playSound
	 * clears it after that first alert, and resetOfflineMessageAlarm sets it again.
	 */
	private boolean isOfflineMessageAlarmActive = true; 
	/**
	 * Value is in milliseconds and is passed only to inbox-style notifications when they are
	 * built.
	 */
	private int vmeTextLedOffTimeMsecs = 3000;

	protected SytetixNotificationManager()
	{
		sharedPreferences =SytetixCoreSharedPreferences.getSharedPreferences();
		context = SytetixCoreApp.getInstance();

		mAllStatusBarNotifications = new LinkedHashMap<String, String>();
		jidsToVerify = new HashMap<String, SytetixStatusBarNotifications>();

		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		telephonyManager = (TelephonyManager) SytetixCoreApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// When the preference is missing, the screen is woken by default.
		eventWakesScreen = sharedPreferences.getBoolean("SytetixEventWakesScreen",true);

		// The preference is stored in seconds, so 5 becomes 5000 ms, and a missing value gives 3 →
		// 3000 ms.
		vmeTextLedOffTimeMsecs = sharedPreferences.getInt("SytetixTextLEDOffIntervalSec", 3) * 1000;
	}


	public static SytetixNotificationManager getInstance()
	{
		if(instance == null)
		{
			instance = new SytetixNotificationManager();
		}
		return instance;
	}


	public void notifyMessageReceived(String title, String unit, String sender, String senderJabberId, String id, boolean isDispatch, String messageText) {
		// The default text ringtone is read here, so playSound's asset fallback points at the same
		// setting.
		String soundToBePlayed = SytetixCoreApp.getInstance().getCommunicationService().getSettingOption("default_ringtone_text");

		// Only the notification depends on configuration; the screen wake and the sound below
		// still run when it is suppressed.
		if(SytetixCoreApp.getInstance().getConfiguration().shouldShowNotification(context))
		{
			displayMessageNotification(senderJabberId, isDispatch, unit, sender, title, messageText);
		}

		wakeScreenIfOff();

		boolean hasActiveCalls = hasActiveCalls();
		playSound(soundToBePlayed, SytetixCoreConstants.VIBRATE_PATTERN, hasActiveCalls, isDispatch);
	}


	// Detects whether the phone screen is ON/ OFF and the event wakes/does not wakes the screen
	protected void wakeScreenIfOff()
	{
		// Acts only when the screen is off and waking is enabled; otherwise nothing is acquired.
		if (!powerManager.isScreenOn() && eventWakesScreen)
		{
			//Acquires a wake lock for 15 seconds (using timeout param) so the screen will be turned on
			@SuppressWarnings("deprecation")
			WakeLock screenLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
			// The timed acquire releases the lock by itself after 15 s, so no release call is
			// needed.
			screenLock.acquire(15000);
			Logger.trace(SOURCE, "wake lock acquired");    			
		}
	}


	private void displayMessageNotification(String jabberId, boolean isDispatch, String unit, String sender, String title, String messageText) {
		if (SytetixCoreApp.getInstance().getConfiguration().shouldShowAlertDialog(context))
		{
			// The dialog gets the jid exactly as received, including any resource, while the map
			// below uses the bare jid.
			showMissedMessageDialog(jabberId, isDispatch, unit, sender, title, messageText);
		}

		// Keying by bare jid merges resources, so messages from a@x/phone and a@x/pc share one
		// entry and count once.
		String shortJid = removeResource(jabberId);
		String displayText = generateDisplayText(unit, sender, title, messageText);

		if (!mAllStatusBarNotifications.containsKey(shortJid)){
			mNotificationsNumber++;
		}

		if(mAllStatusBarNotifications.size() <= MAX_NOTIFICATIONS_NUMBER)
		{
			mAllStatusBarNotifications.put(shortJid, displayText);
		}

		SytetixStatusBarNotifications voun = null;

		// The inbox style receives the whole sender map and the LED off time; the plain style
		// receives neither.
		if(SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME)
		{
			voun = new SytetixInboxStyleStatusBarNotifications(displayText,
					generateTitle(),
					context,
					R.drawable.ic_notification,
					displayText,
					isDispatch,
					Notification.DEFAULT_ALL,
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ic_notification_big),
							mAllStatusBarNotifications, vmeTextLedOffTimeMsecs );

			// TextUtils.isEmpty is true for both null and an empty title, and such a notification
			// is kept for a later text update.
			if(TextUtils.isEmpty(title)){
				addJidToVerify(shortJid, voun);
			}

		}
		else
		{
			voun = new SytetixStatusBarNotifications(displayText,
					generateTitle(),
					context,
					R.drawable.ic_notification,
					displayText,
					isDispatch,
					Notification.DEFAULT_ALL,
					BitmapFactory.decodeResource(context.getResources(),
							R.drawable.ic_notification_big));
		}


		Intent notificationIntent = new Intent(context,SytetixCoreApp.getInstance().getConfiguration().getMainActivity());
		notificationIntent.putExtra("sytetixExtraNotificationType", 1);


		// With exactly one sender, the tap intent names that bare jid under sytetixMyMessageKey;
		// with several senders it names none.
		if (mNotificationsNumber == 1)
		{	
			notificationIntent.putExtra("sytetixMyMessageKey", shortJid);
		}
		// CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance and drops any
		// activities above it, instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);

		voun.showOngoingMessageNotification(notificationIntent);   

	}


	/**
	 * Decision order: during an active call only a beep plays. In silent mode nothing happens, and
	 * in vibrate mode the phone only vibrates. In normal mode, a dispatch message sounds and
	 * vibrates if the user is available, or only vibrates if not, and only while the alarm flag is
	 * set; the first branch clears the flag, so the second cannot also run. A non-dispatch message
	 * vibrates every time and sounds when the user is available.
	 */
	protected void playSound(String soundToBePlayed, long[] vibratePattern, boolean hasActiveCalls, boolean isDispatch) {
		// The presence comes from preferences, and a missing value counts as available.
		boolean isUserAvailable = (sharedPreferences.getInt("sytetixPresence", SytetixPresence.AVAILABLE.getPresenceId()) == SytetixPresence.AVAILABLE.getPresenceId());
		boolean isRingtoneAvailable = Helper.checkIfInAssets(SytetixCoreApp.getInstance(), soundToBePlayed);

		// A sound name not found in the assets is replaced by the default text ringtone setting.
		if(!isRingtoneAvailable)
			soundToBePlayed = SytetixCoreApp.getInstance().getCommunicationService().getSettingOption("default_ringtone_text");

		if (hasActiveCalls)
		{
			SytetixCoreApp.getInstance().getCommunicationService().playBeepTone(0);
		}
		else
		{
			int ringtoneMode = audioManager.getRingerMode();
			if (ringtoneMode == AudioManager.RINGER_MODE_SILENT)
				Logger.debug(SOURCE, "playSound() The device is on silent mode ");
			else if (ringtoneMode == AudioManager.RINGER_MODE_VIBRATE)
			{
				Logger.debug(SOURCE, "playSound() The device is on vibrate mode ");
				vibratePhone(vibratePattern);
			}
			else
			{
				if(isDispatch)
				{
					if (isOfflineMessageAlarmActive && isUserAvailable)
					{
						SytetixCoreApp.getInstance().getCommunicationService().playSoundWithPriority(soundToBePlayed, -1);
						vibratePhone(vibratePattern);
						isOfflineMessageAlarmActive = false;
					}
					if (isOfflineMessageAlarmActive && !isUserAvailable)
					{
						vibratePhone(vibratePattern);
						isOfflineMessageAlarmActive = false;
					}
				}
				else
				{
					// Only this branch checks that the communication service exists before
					// playing.
					if(isUserAvailable && SytetixCoreApp.getInstance().getCommunicationService() != null)
					{
						SytetixCoreApp.getInstance().getCommunicationService().playSoundWithPriority(soundToBePlayed, -1);
					}
					vibratePhone(vibratePattern);
				}
			}	
		}	
	}

	public void resetOfflineMessageAlarm()
	{
		isOfflineMessageAlarmActive = true;
	}

	private String generateTitle() {
		// A count of 1 gives the single-message string; otherwise the count is formatted in, so 3
		// senders gives the "x new messages" text with 3.
		String title = mNotificationsNumber == 1 ? context.getResources().getString(R.string.top_bar_notification_message)
				: String.format(context.getResources()
						.getString(R.string.top_bar_notification_x_new_messages),
						mNotificationsNumber);
		return title;
	}

	/**
	 * For APPLICATION_SYTETIX_ONE, a non-empty title shows just the sender, and an empty title
	 * shows the sender with the message text. For other types, a non-empty title shows sender,
	 * title and unit, and an empty title shows just the sender. A null title is not equal to "",
	 * so it takes the non-empty branch.
	 */
	private String generateDisplayText(String unit, String sender, String title, String messageText) {
		String displayText = null;
		if(SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ONE)
		{
			if(!"".equals(title))
			{
				displayText = 
						sender;
			}
			else
			{
				displayText = 
						String.format(context.getString(R.string.new_message_text_detail_without_unit), 
								sender,
								messageText);
			}
		}
		else
		{   
			if(!"".equals(title))
			{
				displayText =
						String.format(context.getString(R.string.new_message_from_text_detail),
								sender,
								title,
								unit);
			}
			else
			{
				displayText =
						sender;
			}
		}
		return displayText;
	}


	/**
	 * Runs only when the communication service exists. It stores the raw message text and posts a
	 * non-dispatch notification labelled with the app name. For the inbox style, the LED off time
	 * is 0. The screen is woken only for the ME app type, and the sound is the given name, falling
	 * back to the default when it is not in the assets.
	 */
	public void notifyGCMMessageReceived(String msg, String jabberId, String sound, String badge) {
		String senderJabberId;

		if(SytetixCoreApp.getInstance().getCommunicationService() != null)
		{
			// These are the application's label and icon resource ids; the icon becomes the large
			// image of the plain-style notification.
			int res = context.getApplicationInfo().labelRes;
			int resIcon = context.getApplicationInfo().icon;

			String shortJid = removeResource(jabberId);

			if (!mAllStatusBarNotifications.containsKey(shortJid)){
				mNotificationsNumber++;
			}
			if(mAllStatusBarNotifications.size() <= SytetixNotificationManager.MAX_NOTIFICATIONS_NUMBER)
			{
				mAllStatusBarNotifications.put(shortJid, msg);
			}

			SytetixStatusBarNotifications voun = null;

			if(SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME)
			{
				voun = new SytetixInboxStyleStatusBarNotifications(context.getString(res),
						generateTitle(), context, 
						R.drawable.ic_notification, 
						msg,
						false,
						Notification.DEFAULT_ALL,
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_notification_big),
								mAllStatusBarNotifications, 0);
			}
			else
			{
				voun = new SytetixStatusBarNotifications(context.getString(res),
						msg, context, 
						R.drawable.ic_notification, 
						msg, 
						false,
						Notification.DEFAULT_ALL,
						BitmapFactory.decodeResource(context.getResources(), resIcon));
			}

			Intent notificationIntent = new Intent(context,SytetixCoreApp.getInstance().getConfiguration().getMainActivity());
			notificationIntent.putExtra("sytetixExtraNotificationType", 1);

			if (mNotificationsNumber == 1)
			{
				senderJabberId = shortJid.indexOf("/") > 0? shortJid.substring(0, shortJid.indexOf("/")) : shortJid;
				notificationIntent.putExtra("sytetixMyMessageKey", senderJabberId);
			}

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			voun.showOngoingMessageNotification(notificationIntent);

			if(SytetixCoreApp.getInstance().getConfiguration().getApplicationType() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME)
			{
				wakeScreenIfOff();
			}

			// Passing no active calls and non-dispatch means the ringer-mode path always runs and
			// the dispatch alarm flag is left untouched.
			playSound(sound, SytetixCoreConstants.VIBRATE_PATTERN, false, false);
		}
	}


	protected void vibratePhone(long[] pattern) {
		// A repeat index of -1 plays the pattern once without looping.
		vibrator.vibrate(pattern , -1);
		Logger.debug(SOURCE, "vibratePhone()");
	}


	/**
	 * Always false when configuration does not support calls. A non-idle telephony state (ringing
	 * or off-hook) counts as active. Otherwise, among SIP sessions, an outgoing call still being
	 * set up or any confirmed call counts as active, while an incoming SIP call that is not yet
	 * confirmed does not. An exception while reading sessions is logged, and the result keeps
	 * whatever was found so far.
	 */
	public boolean hasActiveCalls()
	{
		boolean hasActiveCalls = false;
		if(SytetixCoreApp.getInstance().getConfiguration().supportsCalls())
		{
			if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
			{
				hasActiveCalls = true;
			}
			else if(SytetixCoreApp.getInstance().getCommunicationService() != null)
			{
				try 
				{
					List<SipCallSession> callsInfo = SytetixCoreApp.getInstance().getCommunicationService().getCalls();
					for (SipCallSession callInfo : callsInfo)
					{
						if(callInfo.isBeforeConfirmed()  && !callInfo.isIncoming() || callInfo.isConfirmed()) {
							hasActiveCalls = true;
							break;
						}
					}
				}
				catch (Exception e) {
					Logger.exception(SOURCE, e);
				}
			}
		}
		return hasActiveCalls;
	}


	public void showMissedMessageDialog(String jabberId, boolean isDispatch, String unit, String sender, String title, String messageText) {
		Intent intent = new Intent(context, SytetixCoreApp.getInstance().getConfiguration().getAlertDialogActivity());
		// NEW_TASK is required by Android when an activity is started from a context that is not
		// an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("sytetixExtraNotificationType", 1);
		intent.putExtra("sytetixMyMessageKey", jabberId);
		intent.putExtra("sytetixMessageDisplayNameKey", sender);
		intent.putExtra("sytetixMessageUitNameKey", unit);
		intent.putExtra("sytetixMessageTitleKey", title);
		intent.putExtra("sytetixMessageContentKey", messageText);
		context.startActivity(intent);
	}


	/**
	 * The live map is returned rather than a copy, so changes made by callers alter what later
	 * notifications show.
	 */
	public LinkedHashMap<String, String> getAllStatusBarNotifications() {
		return mAllStatusBarNotifications;
	}

	/**
	 * Zeroing the count makes the next message use the single-message title and name its sender in
	 * the tap intent again.
	 */
	public void clearStatusBarNotifications() {
		mNotificationsNumber = 0;
		if (mAllStatusBarNotifications != null) {
			mAllStatusBarNotifications.clear();
		}
	}


	// This method will remove a resource from a jid
	// Everything from the first "/" on is dropped, so the bare jid is used as the key in the map of jids
	protected String removeResource(String jabberId) 
	{
		String shortJid = jabberId;
		if(jabberId.indexOf("/") != -1)
			shortJid = jabberId.substring(0, jabberId.indexOf("/"));
		return shortJid;
	}


	/**
	 * The jid must be the bare form used as the key in both maps, and it must currently be
	 * registered in jidsToVerify, since its entry is dereferenced without a check. The text is
	 * regenerated with no message text, so only the title, unit and sender choose it, and the
	 * entry is dropped once refreshed.
	 */
	public void updateNotificationForJid(String title, String unit, String sender, String jabberId) 
	{
		if(mAllStatusBarNotifications.containsKey(jabberId)){
			mAllStatusBarNotifications.put(jabberId, generateDisplayText(unit, sender, title, null));
		}

		jidsToVerify.get(jabberId).updateNotification();
		removeJid(jabberId);
	}

	/**
	 * A later notification for the same jid replaces the earlier one.
	 */
	public void addJidToVerify(String jabberId, SytetixStatusBarNotifications notification)
	{
		synchronized (this)
		{
			synchronized (this) {
				jidsToVerify.put(jabberId, notification);
			}
		}
	}


	public void removeJid(String jabberId)
	{
		synchronized (this)
		{
			synchronized (this) {
				jidsToVerify.remove(jabberId);
			}
		}
	}


	/**
	 * Returns a snapshot of the keys, so callers can iterate while entries are being removed.
	 */
	public synchronized List<String> copyJidsToVerify() 
	{
		ArrayList<String> listCopy = new ArrayList<String>(jidsToVerify.keySet());
		return listCopy;
	}

	public void setEventWakesScreen(boolean doesWakeScreen)
	{
		eventWakesScreen = doesWakeScreen;
	}


	public void stopLedFlash() {
	}


	public void setVmeTextLedOffTimeSecs(int LedOffTimeSecs) {
		// For example, 4 becomes 4000 ms; only inbox notifications built after this call get the
		// new value.
		vmeTextLedOffTimeMsecs = LedOffTimeSecs * 1000;
	}
}
