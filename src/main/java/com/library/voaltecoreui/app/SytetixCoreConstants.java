/*
 * Collects the shared numeric codes, string keys and fixed patterns that the library's other
 * classes compare against or pass around, so that both ends of an intent, the reader and writer of
 * a stored setting, or a list and its row layouts agree on one value. Nothing here holds state or
 * has behaviour beyond one logging-level lookup when the class initializes. The inbox-style
 * notification in this document, for example, reads VIBRATE_PATTERN when vibration is on.
 */
package com.library.voaltecoreui.app;

import com.sytetix.library.logging.Level;

/**
 * Each int and String field set from a literal is a compile-time constant, so Java copies its
 * value into every class that reads it, and a changed value here takes effect elsewhere only once
 * those classes are recompiled too.
 */
public class SytetixCoreConstants {
    
	/**
	 * The value 1 here is also used by SHOW_DIALOG_STATUS, REQUEST_UNIT_SELECTION and
	 * NOTIFICATION_CHAT_MESSAGE, so a bare int only has meaning together with the group it was
	 * taken from.
	 */
	public static final int SERVER_RECEIVED                 = 0;
	public static final int CLIENT_RECEIVED                 = 1;
	public static final int SHOW_DIALOG_STATUS              = 1;
	public static final int SHOW_REACHABILITY_DIALOG        = 2;
	public static final int SHOW_LOADING_DIALOG             = 3;
	public static final int SHOW_DIALOG_AUTOCONFIG_ERROR    = 4;
	/**
	 * Request codes run 1 to 7 with no repeats, so a result handler can tell the seven requests
	 * apart by value alone; reusing a number would make two requests indistinguishable.
	 */
	public static final int REQUEST_UNIT_SELECTION          = 1;
	public static final int REQUEST_EDIT_QUICK_MESSAGE      = 2;
	public static final int REQUEST_ADD_QUICK_MESSAGE       = 3;
	public static final int REQUEST_GET_QUICK_MESSAGE       = 4;
	public static final int REQUEST_GET_TRANSFERED_CALL     = 5;
	public static final int REQUEST_FORWARD_MESSAGE         = 6;
	public static final int REQUEST_USER_DETAIL_VIEW        = 7;
	
	public static final String CLIENT_SYTETIX_MESSENGER       = "SytetixOneWeb";
	
	/**
	 * Chat row types are contiguous from 0 to 12, so a view-type count of 13 covers all of them; a
	 * new type should take 13 and raise that count, since a gap or repeat would let two row
	 * layouts collide.
	 */
	public static final int VIEW_TYPE_CHAT_SENT                    = 0;
	public static final int VIEW_TYPE_CHAT_SERVER_RECEIVED          = 1;
	public static final int VIEW_TYPE_CHAT_DELIVERY_RECEIVED        = 2;
	public static final int VIEW_TYPE_CHAT_READ_RECEIPT_RECEIVED    = 3;
	public static final int VIEW_TYPE_CHAT_RECEIVED                 = 4;
	public static final int VIEW_TYPE_CHAT_TIMESTAMP                = 5;
	public static final int VIEW_TYPE_CHAT_GROUP_MESSAGE            = 6;
	public static final int VIEW_TYPE_CHAT_SENT_SELECTED            = 7;
	public static final int VIEW_TYPE_CHAT_RECEIVED_SELECTED        = 8;
	public static final int VIEW_TYPE_CHAT_PRESENCE_MESSAGE			= 9;
	public static final int VIEW_TYPE_CHAT_QUICK_RESPONSE_RECEIVED	= 10;
	public static final int VIEW_TYPE_CHAT_SYSTEM_MESSAGE_RECEIVED	= 11;
	public static final int VIEW_TYPE_CHAT_CALLBACK_MESSAGE			= 12;
	
	/**
	 * Quick-message and directory row types restart at 0 (0 to 1 and 0 to 3), so they only work in
	 * lists of their own and cannot be mixed with the chat types.
	 */
	public static final int VIEW_TYPE_QUICK_MESSAGE			= 0;
	public static final int VIEW_TYPE_QUICK_MESSAGE_TITLE	= 1;
	
	public static final int VIEW_TYPE_DIRECTORY_SEARCH_MAX_MESSAGE	= 0;
	public static final int VIEW_TYPE_DIRECTORY_USER	            = 1;
	public static final int VIEW_TYPE_DIRECTORY_LOADING	            = 2;
	public static final int VIEW_TYPE_DIRECTORY_USER_SELECTION	    = 3;
	
	/**
	 * Zero is not used, so a default of 0 matches none of the three notification kinds.
	 */
	public static final int NOTIFICATION_CHAT_MESSAGE	= 1;
    public static final int NOTIFICATION_ALARM	        = 2;
    public static final int NOTIFICATION_CALL	        = 3;

	public static final long   SETTINGS_MULTIPLE_TAP_DELAY = 2000;
	public static final int    SETTINGS_TAP_COUNT          = 2;
	
	/**
	 * Values alternate wait and on durations in milliseconds, starting with a wait, as Android
	 * vibration patterns do: no delay, 200 on, 150 off, 600 on, 950 ms in all.
	 */
	public static final long[] VIBRATE_PATTERN 				= new long[] {0, 200, 150, 600};
	/**
	 * Same layout: no delay, then five 130 ms pulses split by four 80 ms gaps, 5 × 130 + 4 × 80 =
	 * 970 ms, about as long as the normal pattern but broken into shorter bursts.
	 */
	public static final long[] URGENT_VIBRATE_PATTERN	    = new long[] {0, 130, 80, 130,  80, 130,  80, 130, 80, 130};
	
	/**
	 * Extras are looked up by exact string, so sender and receiver must both use these constants;
	 * changing a value still compiles but the receiving side silently stops finding the extra.
	 */
	public static final String INTENT_MESSAGE_KEY = "sytetixMyMessageKey";
	public static final String INTENT_MESSAGE_TITLE_KEY = "sytetixMessageTitleKey";
	public static final String INTENT_MESSAGE_DISPLAY_NAME_KEY = "sytetixMessageDisplayNameKey";
	public static final String INTENT_MESSAGE_UNIT_NAME_KEY = "sytetixMessageUitNameKey";
	public static final String INTENT_MESSAGE_CONTENT_KEY = "sytetixMessageContentKey";
	
	public static final String INTENT_EXTRA_PARENT_ACTIVITY = "parentAct";
	public static final String INTENT_EXTRA_DISPLAY_NAME    = "sytetixExtraDisplayName";
	public static final String INTENT_EXTRA_NAME            = "sytetixExtraName";
	public static final String INTENT_EXTRA_TITLE           = "sytetixExtraTitle";
	public static final String INTENT_EXTRA_TIME            = "sytetixExtraTime";
	public static final String INTENT_EXTRA_MESSAGE         = "sytetixExtraMessage";
	public static final String INTENT_EXTRA_USER_ID         = "sytetixExtraUserId";
	public static final String INTENT_EXTRA_EXTENSION       = "sytetixExtraExtension";
	public static final String INTENT_EXTRA_MESSAGE_ID      = "sytetixExtraMessageId";
	public static final String INTENT_EXTRA_MY_USER_UNIT     = "sytetixMyUserUnit";
	public static final String INTENT_EXTRA_MY_SELECTED_USER_UNIT     = "sytetixMySelectedUserUnit";
	public static final String INTENT_EXTRA_MY_SELECTED_USER_BUILDING     = "sytetixMySelectedUserBuilding";
	public static final String INTENT_EXTRA_TELEPHONE_NUMBER        = "sytetixExtraPhoneNumber";
	public static final String INTENT_EXTRA_SHOW_KEYBOARD    = "sytetixExtraShowKeyboard";
	public static final String INTENT_EXTRA_NEW_QUICK_MESSAGE = "sytetixExtraNewQuickMessage";
	public static final String INTENT_EXTRA_GET_QUICK_MESSAGE = "sytetixExtraGetQuickMessage";
	public static final String INTENT_EXTRA_TRANSFER_TYPE = "sytetixExtraTransferType";
	public static final String INTENT_EXTRA_TRANSFER_CALL = "sytetixTransferCall";
	public static final String INTENT_EXTRA_PREVIOUS_ACTIVITY    = "sytetixExtraPreviousActivity";
	
	public static final String INTENT_EXTRA_DISMISS_ACTIVITY 		= "sytetixExtraDismissActivity";
	/**
	 * Unlike its neighbours this key carries the package prefix, the same form as the two ACTION
	 * constants below.
	 */
	public static final String INTENT_EXTRA_SETUP_AFTER_START = "com.library.voaltecoreui.EXTRA_SETUP_AFTER_START";
	public static final String INTENT_EXTRA_NOTIFICATION_TYPE = "sytetixExtraNotificationType";
	public static final String INTENT_EXTRA_LOGOUT = "sytetixLogout";
	public static final String INTENT_EXTRA_LOCK_SCREEN_CALL = "sytetixUrgentCallFromLockScreen";
	public static final String INTENT_EXTRA_LAUNCH_LOCK_SCREEN_FROM_OFF = "SytetixLockScreenFromScreenOff";
    public static final String INTENT_EXTRA_DIRECTORY_CALLED_FROM_VOICE = "sytetixDirectoryCalledFromVoice";
	public static final String INTENT_EXTRA_JABBER_ID = "sytetixExtraJabberId";
	public static final String INTENT_EXTRA_DIRECTORY_FORWARD_MESSAGE = "sytetixDirectoryForwardMessage";
	public static final String INTENT_EXTRA_RESTART_USER_DETAIL_ACTIVITY = "sytetixExtraRestartUserDetailActivity";
	public static final String INTENT_EXTRA_CAL_LOG_POSITION = "sytetixExtraCallLogPosition";

	/**
	 * thread IDs of conversations
	 */
	public static final String INTENT_EXTRA_CHAT_THREAD_ID = "sytetixJabberUidList";
	public static final String INTENT_EXTRA_BUTTON_LABEL = "sytetixButtonLabel";
	public static final String INTENT_EXTRA_CALLBACK_URL = "sytetixCallbackUrl";

    /**
     * Arrays of String - Chat message  ids
     */
    public static final String INTENT_EXTRA_ARRAY_CHAT_IDS = "sytetixMyChatIds";

    public static final String INTENT_EXTRA_ARRAY_CALL_IDS = "sytetixExtraCallIds";

    /**
     *  Arrays of String - Chat messages
     */
    public static final String INTENT_EXTRA_ARRAY_MESSAGES = "sytetixMyMessages";

    public static final String INTENT_ALARM_TYPE_KEY  = "sytetixAlarmTypeKey";

    public static final String INTENT_ALARM_BODY_KEY  = "sytetixAlarmBodyKey";

    public static final String INTENT_ALARM_LOCATIONE_KEY  = "sytetixAlarmLocationKey";

    public static final String INTENT_ALARM_TIME_KEY  = "sytetixAlarmTimeKey";
	
	/**
	 * Actions are matched by exact string, so these values must stay identical wherever an intent
	 * with them is built or filtered.
	 */
	public static final String INTENT_ACTION_PIN_ENABLE = "com.library.voaltecoreui.ACTION_PIN_ENABLE";
	public static final String INTENT_ACTION_CLEAR_STACK = "com.library.voaltecoreui.ACTION_CLEAR_STACK";
	
    public static final int SCREEN_RELEASE_TIMEOUT = 15000;

	// Default Font size
	public static final int DEFAULT_FONT_SIZE_VALUE = 14;
	/**
	 * With minimum 14, maximum 34 and a step of 2, increasing from the default gives 16, 18 … 34,
	 * eleven sizes in all; the default equals the minimum, so from a fresh setting only increases
	 * are possible.
	 */
	public static final int MIN_FONT_SIZE_VALUE = 14;
	public static final int MAX_FONT_SIZE_VALUE = 34;
	public static final int FONT_SIZE_INCREASE = 2;
	
	/**
	 * Each string below is the name a setting is stored under; renaming the Java constant is
	 * harmless, but changing its string leaves values already stored under the old name unread.
	 */
	public static final String KEY_PREFERENCES_FAVORITES_UNIT_SELECTED = "keyPreferencesSelectedUnit";	
	public static final String KEY_PREFERENCES_DIRECTORY_SELECTION     = "sytetixDirectorySelection";
	public static final String KEY_PREFERENCES_SERVER					= "server";
	public static final String KEY_PREFERENCES_XMPP_DOMAIN			= "domain";
	public static final String KEY_PREFERENCES_REST_DOMAIN			= "httpDomain";
	public static final String KEY_PREFERENCES_XMPP_PORT				= "xmppPort";
	public static final String KEY_PREFERENCES_REST_PORT				= "httpPort";
	public static final String KEY_PREFERENCES_STATUS                 = "sytetixStatus";
	public static final String KEY_PREFERENCES_MY_UNIT                = "sytetixMyUnit";
	public static final String KEY_PREFERENCES_MY_BUILDING            = "sytetixMyBuilding";
    public static final String KEY_PREFERENCES_USER_SELECTED_UNIT     = "sytetixUserSelectedUnit";
    public static final String KEY_PREFERENCES_USER_SELECTED_BUILDING = "sytetixUserSelectedBuilding";
    public static final String KEY_PREFERENCES_MY_SELECTED_UNIT     = "sytetixMySelectedUnit";
    public static final String KEY_PREFERENCES_MY_SELECTED_BUILDING = "sytetixMySelectedBuilding";
    public static final String KEY_PREFERENCES_PRESENCE = "sytetixPresence";
    public static final String KEY_PREFERENCES_MY_SELECTED_UNIT_NAME = "sytetixMySelectedUnitName";
    public static final String KEY_PREFERENCES_IS_GROUP_MESSAGE_ENABLED = "sytetixGroupMessageEnabled";
	
	public static final String KEY_PREFERENCES_PDS_URL = "pdsUrl";
	
    public static final String KEY_PREFERENCES_EULA_ACCEPTED          = "sytetixEULAAccepted";
	
	public static final String KEY_PREFERENCES_SCREEN_OFF_TIME        = "SytetixScreenOffTime";
	public static final String KEY_PREFERENCES_EVENT_WAKES_SCREEN     = "SytetixEventWakesScreen";
	public static final String KEY_PREFERENCES_USE_XMPP_BOM           = "SytetixUseXmppBom";
	public static final String KEY_PREFERENCES_SHOW_LOCK_SCREEN           = "SytetixShowLockscreen";
	public static final String KEY_PREFERENCES_LOCKSCREEN_URGENT_CALL_MODE = "SytetixUrgentCallMode";
	public static final String KEY_PREFERENCES_VOLUME_BEFORE_ALARM     = "volumeBeforeAlarm";
	public static final String KEY_PREFERENCES_ALARM_MINIMUM_VOLUME    = "alarmMinimumVolume";
	public static final String KEY_PREFERENCES_ALARM_USES_ALARM_AUDIO  = "alarmUsesAlarmAudioStream";
	public static final String KEY_PREFERENCES_ENABLE_GCM              = "SytetixEnableGCM";
	
	public static final String KEY_PREFERENCES_VERSION_CODE        = "SytetixVersionCode";
	public static final String KEY_PREFERENCES_XMPP_DISCONNECT_TIME    = "SytetixXmppDisconnectTime";
	public static final String KEY_PREFERENCES_EXIT_EMPTY_LOCKSCREEN  = "SytetixExitEmptyLockscreen";
	public static final String KEY_PREFERENCES_TEXT_LED_OFF_SEC= "SytetixTextLEDOffIntervalSec";
	public static final String KEY_PREFERENCES_ALARM_LED_OFF_SEC = "SytetixAlarmLEDOffIntervalSec";
	public static final String KEY_PREFERENCES_VME_TEXT_LED_OFF_SEC = "SytetixVmeTextLEDOffIntervalSec";

	/**
	 * Ints named in seconds: text flashes on 1 and off 3, alarms on 1 and off 1. The inbox-style
	 * notification takes its LED times in milliseconds, with a fixed 1000 ms on time, and sets no
	 * lights when the off time is zero or less, so 3 seconds here corresponds to 3000 there.
	 */
	public static final int DEFAULT_FLASH_LED_ON_SEC = 1;
	public static final int DEFAULT_TEXT_FLASH_LED_OFF_SEC = 3;
	public static final int DEFAULT_ALARM_FLASH_LED_OFF_SEC = 1;
	
	public static final String KEY_PREFERENCES_HAS_PIN_LOCK         = "SytetixHasPinLock";
	public static final String KEY_PREFERENCES_SHOW_PIN_LOCK_SCREEN = "SytetixShowPinLockScreen";
	public static final String KEY_PREFERENCES_PIN_LOCK_ENABLED     = "SytetixPinLockEnabled";
	public static final String KEY_PREFERENCES_PIN_LOCK_IDLE_TIME     = "SytetixPinLockIdleTime";
	public static final String KEY_PREFERENCES_BYPASS_APP_PIN_WHEN_DEVICE_PIN = "VoaltebypassAppPin";

	public static final String KEY_PREFERENCES_LOCKSCREEN_TIMESTAMP = "SytetixLockscreenTimestamp";
	public static final String KEY_PREFERENCES_LOGGING_LEVEL = "loggingLevel";
	/**
	 * Not a compile-time constant: Level.ALL.value() is called once when this class initializes,
	 * so readers get that result at run time instead of an inlined literal. Despite the KEY_
	 * prefix it holds a level value, not a setting name.
	 */
	public static final int KEY_PREFERENCES_DEFAULT_LOGGING_LEVEL = Level.ALL.value();
	public static final String KEY_PREFERENCES_REMINDERS_MAX_NUMBER = "numberOfReminders";
	public static final String KEY_PREFERENCES_REMINDERS_COUNT = "numberOfRemindersCount";
	public static final String KEY_PREFERENCES_REMINDER_ALERT_SOUND = "reminderAlertSound";
	
	public static final String KEY_PREFERENCES_SERVER_TICKLE_TIMER						= "key_preferences_server_tickle_timer";

	public static final String KEY_PREFERENCES_HAS_OTHERS_REMINDERS	= "hasOthersReminders";
    
	public static final String KEY_PREFERENCES_SHOULD_START_ALARM_REMINDER	= "startAlarmReminder";
    public static final String KEY_PREFERENCES_ALARM_REMINDER_ALERT_SOUND	= "reminderAlertAlarmSound";
    public static final String KEY_PREFERENCES_IS_HIGH_ALARM_IN_PROGRESS = "isHighAlarmInProgress";
    
    public static final String KEY_PREFERENCES_LOCAL_APP_SETTINGS_TEXT_SIZE = "defaultTextSize";
    public static final String KEY_PREFERENCES_MY_EXTENSION = "SytetixPreferenceMyExtension";
    
    public static final String KEY_PREFERENCES_ALARM_REMINDERS_UNTIL_RESPONDED = "alarmRemindersUntilResponded"; 
    public static final String KEY_PREFERENCES_ALARM_REMINDER_INTERVAL = "unreadReminderAlarmInterval"; 
    public static final String KEY_PREFERENCES_REMINDER_INTERVAL = "unreadReminderInterval"; 
    public static final String KEY_PREFERENCES_ALARM_REMINDER_DELAY = "delayForFirstAlarmReminder";
    public static final String KEY_PREFERENCES_ALARM_REMINDERS_MAX_NUMBER = "maxNumberOfAlarmReminders"; 
    public static final String KEY_PREFERENCES_ALARM_REMINDERS_COUNT  = "numberOfAlarmRemindersExecuted"; 
    public static final String KEY_PREFERENCES_ALARM_REMINDERS_VOLUME_INCREMENT = "alarmReminderVolumeIncrement";
    public static final String KEY_PREFERENCES_ALARM_REMINDERS_VOLUME_INCREMENT_COUNT = "alarmReminderVolumeIncrementCount";
    
    /**
     * Declaration order fixes ordinal() and values() order, 0 for INITIAL_PIN_CONFIG through 2 for
     * CHANGE_PIN, so inserting or reordering constants changes any value derived from position.
     */
    public static enum PinLockActions {
        INITIAL_PIN_CONFIG,
        UNLOCK_PIN_REQUEST,
        CHANGE_PIN;
    };
    
    /**
     * This constant holds the key of the Pin code hash stored in the shared preferences
     */
    public static final String KEY_PREFERENCES_PIN_HASH = "SytetixPinHash";
	
    // Url to load configurations from
    public static final String AUTO_CONFIG_URL = "https://autoconfig.example/config.json";
    
    /**
     * Android checks permissions by exact name, so every place that requires or holds this
     * permission must use this same string.
     */
    public static final String BROADCAST_RECEIVER_PERMISSION = "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS";
    
	/**
	 * A private constructor stops instances being made elsewhere, since the class holds only
	 * static members.
	 */
	private SytetixCoreConstants() {
		// Empty
	}
}
