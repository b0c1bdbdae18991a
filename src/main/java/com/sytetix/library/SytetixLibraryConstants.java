/*
 * Gathers the shared string keys and integer codes that the library's parts use to name settings,
 * the bound service and its messenger action, broadcast actions, the extras carried with them, and
 * small sets of numbered states. Because the fields sit in an interface, each is implicitly
 * public, static and final, and any class that implements the interface can use the names without
 * qualification. Each field is a String or int literal, so it is a compile-time constant that
 * javac copies into every class that reads it. A changed value therefore reaches only the code
 * that is recompiled, and sender and receiver must agree on each string exactly.
 */
package com.sytetix.library;

public interface SytetixLibraryConstants {
	
	/**
	 * Each of the nine KEY_ constants down to KEY_JB_MAX_DELAY uses its own field name as its
	 * value. A field can be renamed safely only if the string is left as it is, because the string
	 * is what gets stored or matched.
	 */
	public static final String KEY_PJSIP_ECHO_CANCELER = "KEY_PJSIP_ECHO_CANCELER";
	public static final String KEY_ITTIAM_STATE = "KEY_ITTIAM_STATE";
	public static final String KEY_UPLINK_CODEC = "KEY_UPLINK_CODEC";
	public static final String KEY_QUALITY = "KEY_QUALITY";
	public static final String KEY_ECHO_TAIL_LENGTH = "KEY_ECHO_TAIL_LENGTH";
	public static final String KEY_JB_INITIAL_PREFETCH = "KEY_JB_INITIAL_PREFETCH";
	public static final String KEY_JB_MIN_PREFETCH = "KEY_JB_MIN_PREFETCH";
	public static final String KEY_JB_MAX_PREFETCH = "KEY_JB_MAX_PREFETCH";
	public static final String KEY_JB_MAX_DELAY = "KEY_JB_MAX_DELAY";
	/**
	 * A fully qualified class name held as text rather than as a Class reference, so this library
	 * compiles without that class on its classpath; a mismatch with the real class name only
	 * surfaces at run time.
	 */
	public static final String SYTETIX_SERVICE_CLASS_NAME = "com.sytetix.service.SytetixService";
	/**
	 * A plain string like the service name above, so a spelling difference between the two sides
	 * is found only when the code runs, never by the compiler.
	 */
	public static final String SYTETIX_SERVICE_ACTION_BIND_CLIENT_MESSENGER = "com.sytetix.library.service.CLIENT_MESSENGER";

	/**
	 * The action names and extra keys below share the com.sytetix.library. prefix, which keeps
	 * them apart from names defined by other packages; only the full string value takes part in a
	 * match, never the field name.
	 */
	public static final String INTENT_ACTION_IVR_RECEIVED = "com.sytetix.library.ivrReceived";	
	public static final String INTENT_EXTRA_IVR_NUMBER = "com.sytetix.library.ivrNumber";
	
	public static final String INTENT_NEW_MESSAGE_ACTION = "com.sytetix.library.newMessageReceived";	
	
	public static final String INTENT_CUSTOM_STATUSES_LIST = "com.sytetix.library.customStatusesList";
	public static final String INTENT_UNIT_QUICKMESSAGE_LIST = "com.sytetix.library.unitQuickMessageList";	
	public static final String INTENT_QUICK_CONTACT_NUMBERS = "com.sytetix.library.quickContactNumbers";
	public static final String INTENT_USER_QUICKMESSAGE_LIST = "com.sytetix.library.userQuickMessageList";	
	public static final String INTENT_ORG_QUICKMESSAGE_LIST = "com.sytetix.library.orgQuickMessageList";	
	public static final String INTENT_QUICKMESSAGE_ACTION = "com.sytetix.library.quickMessageReceived";
	public static final String INTENT_USERS_FROM_UNIT_RECEIVED_ACTION = "com.sytetix.library.userFromUnitReceived";
	/**
	 * The value of this action, and of the filter-phone action after it, contains an .extra.
	 * segment; receivers must use the string exactly as written here.
	 */
	public static final String INTENT_SEARCH_USERS_ACTION = "com.sytetix.library.extra.searchUsersAction";
	public static final String INTENT_FILTER_PHONE_ACTION = "com.sytetix.library.extra.filterPhoneResponseReceived";
	public static final String INTENT_FAVORITES_ACTION = "com.sytetix.library.favoritesReceived";
	
	public static final String INTENT_SERVER_TIME_ACTION = "com.sytetix.library.serverTimeReceived";	
	/**
	 * The value ends in serverTime rather than following the field name, so code on both sides
	 * must use this constant instead of writing out the name.
	 */
	public static final String INTENT_SERVER_TIME_DIFFERENCE = "com.sytetix.library.serverTime";	
	public static final String INTENT_FAVORTIES_LIST = "com.sytetix.library.favoritesList";
	
	public static final String INTENT_PRESENCE_UPDATE = "com.sytetix.library.presenceUpdate";
	public static final String INTENT_EXTRA_MISSED_CALL_RECEIVED = "com.sytetix.library.newMissedCall";
	public static final String INTENT_ALARM_RECEIVED = "com.sytetix.library.newAlarmReceived";
	public static final String INTENT_ALARM_ENCRYPTED = "com.sytetix.library.newAlarmEncrypted";

	public static final String INTENT_PHOTO_ACTION = "com.sytetix.library.photoRefreshReceived";
	public static final String INTENT_PHOTO_EXTRA = "com.sytetix.library.photoExtraReceived";	
	public static final String INTENT_MESSAGE_ENCRYPTED = "com.sytetix.library.newMessageEncrypted";
	public static final String INTENT_FEEDBACK_RESPONSE_RECEIVED = "com.sytetix.library.newFeedbackResponseReceived";
	
	public static final String INTENT_INTERNET_CONNECTION_DOWN = "com.sytetix.library.internetConnectionDown";
	public static final String INTENT_GCM_MESSAGE_ACTION = "com.sytetix.library.newGCMMessageReceived";
	public static final String INTENT_ACTION_GCM_REGISTRATION = "com.sytetix.library.gcmRegistration";
	
	public static final String INTENT_EXTRA_BUILDING_NAME = "com.sytetix.library.extraBuildingName";
	public static final String INTENT_EXTRA_UNIT_NAME = "com.sytetix.library.extraUnitName";
	public static final String INTENT_EXTRA_PRESENCE_USER_ID = "com.sytetix.library.extraPresenceUserId";
	public static final String INTENT_EXTRA_PRESENCE_LOW_BATTERY = "com.sytetix.library.extraLowBattery";
	public static final String INTENT_EXTRA_PRESENCE_STATE_VALUE = "com.sytetix.library.extraPresenceStateValue";
	public static final String INTENT_EXTRA_PRESENCE_STATUS_TEXT = "com.sytetix.library.extraPresenceStatusText";
	
	public static final String INTENT_EXTRA_MISSED_CALLER = "com.sytetix.library.extraCallerName";
	public static final String INTENT_EXTRA_MISSED_CALLER_TITLE = "com.sytetix.library.extraCallerTitle";
	public static final String INTENT_EXTRA_MISSED_CALLER_ID = "com.sytetix.library.extraCallerID";
	public static final String INTENT_EXTRA_MISSED_CALL_DATE = "com.sytetix.library.extraCallDate";
	public static final String INTENT_EXTRA_MISSED_CALL_UUID = "com.sytetix.library.missedCallUuid";
	public static final String INTENT_EXTRA_MISSED_CALL_OFFLINE = "com.sytetix.library.missedCallWhenOffLine";
	
	public static final String INTENT_EXTRA_PHONE_NUMBER = "com.sytetix.library.intentExtraPhoneNumber";
	public static final String INTENT_EXTRA_MESSAGE_FROM = "com.sytetix.library.extraFrom";
	public static final String INTENT_EXTRA_MESSAGE_TIME_STAMP = "com.sytetix.library.extraTimeStamp";
	public static final String INTENT_EXTRA_MESSAGE_READ_RECEIPT_TIME_STAMP = "com.sytetix.library.extraReadReceiptTimeStamp";
	/**
	 * The annotation makes the compiler warn wherever this key is used, while the constant stays
	 * available; removing the field would stop any code that still refers to it from compiling.
	 */
	@Deprecated
	public static final String INTENT_EXTRA_MESSAGE_BADGE = "com.sytetix.library.extraBadge";
	public static final String INTENT_EXTRA_MESSAGE_BODY = "com.sytetix.library.extraBody";
	public static final String INTENT_EXTRA_MESSAGE_TYPE = "com.sytetix.library.extraType";
	public static final String INTENT_EXTRA_MESSAGE_CHAT_STATE = "com.sytetix.library.chatState";
	public static final String INTENT_EXTRA_MESSAGE_DELIVERY_RECEIPT = "com.sytetix.library.deliveryReceipt";
	public static final String INTENT_EXTRA_MESSAGE_READ_RECEIPT = "com.sytetix.library.deliveryReadReceipt";
	public static final String INTENT_EXTRA_MESSAGE_ID = "com.sytetix.library.id";
	public static final String INTENT_EXTRA_MESSAGE_COMMUNICATOR = "com.sytetix.library.communicator";
	public static final String INTENT_EXTRA_MESSAGE_SOUND = "com.sytetix.library.extraSound";
	public static final String INTENT_EXTRA_MESSAGE_METADATA = "com.sytetix.library.messageMetadata";
	public static final String INTENT_EXTRA_MESSAGE_OUTBOUND_TYPE = "com.sytetix.library.extraOutboundType";
	public static final String INTENT_EXTRA_MESSAGE_OFFLINE = "com.sytetix.library.messageOffline";
	public static final String INTENT_EXTRA_MESSAGE_ENCRYPTION_STATE = "com.sytetix.library.encryptionState";
	
	/**
	 * The alarm extras from here to INTENT_EXTRA_ALARM_MUTE_IF_BUSY all begin with
	 * com.sytetix.library.extraAlarm, so each key is distinct from the message extras above even
	 * where the last word is the same, as with the metadata keys.
	 */
	public static final String INTENT_EXTRA_ALARM_LOCATION = "com.sytetix.library.extraAlarmLocation";
	public static final String INTENT_EXTRA_ALARM_URL = "com.sytetix.library.extraAlarmURL";
	public static final String INTENT_EXTRA_ALARM_CALLBACK_NUMBER = "com.sytetix.library.extraAlarmCallbackNumber";
	public static final String INTENT_EXTRA_ALARM_TIME = "com.sytetix.library.extraAlarmTime";
	public static final String INTENT_EXTRA_ALARM_RING_TONE = "com.sytetix.library.extraAlarmRingtone";
	public static final String INTENT_EXTRA_ALARM_MESSAGE_TITLE = "com.sytetix.library.extraAlarmMessageTitle";
	public static final String INTENT_EXTRA_ALARM_MESSAGE_BODY = "com.sytetix.library.extraAlarmMessageBody";
	public static final String INTENT_EXTRA_ALARM_ID = "com.sytetix.library.extraAlarmId";
	public static final String INTENT_EXTRA_ALARM_PRIORITY = "com.sytetix.library.extraAlarmPriority";
	public static final String INTENT_EXTRA_ALARM_PRIORITY_TEXT = "com.sytetix.library.extraAlarmPriorityText";
	public static final String INTENT_EXTRA_ALARM_ENCRYPTION_STATE = "com.sytetix.library.extraAlarmEncryptonState";
	public static final String INTENT_EXTRA_ALARM_EXPIRATION_SECS = "com.sytetix.library.extraAlarmExpirationSeconds";
	public static final String INTENT_EXTRA_ALARM_CHOICES = "com.sytetix.library.extraAlarmMessageChoices";
	public static final String INTENT_EXTRA_ALARM_ALERT_ID = "com.sytetix.library.extraAlarmAlertId";
	public static final String INTENT_EXTRA_ALARM_SEQUENCE_NUMBER = "com.sytetix.library.extraAlarmSequenceNumber";
	public static final String INTENT_EXTRA_ALARM_ESCALATION = "com.sytetix.library.extraAlarmEscalation";
	public static final String INTENT_EXTRA_ALARM_TYPE = "com.sytetix.library.extraAlarmType";
	public static final String INTENT_EXTRA_ALARM_DELIVERY_RECEIPT_REQUIRED = "com.sytetix.library.extraAlarmDeliveryReceiptRequired";
	public static final String INTENT_EXTRA_ALARM_READ_RECEIPT_REQUIRED = "com.sytetix.library.extraAlarmReadReceiptRequired";
	public static final String INTENT_EXTRA_ALARM_METADATA = "com.sytetix.library.extraAlarmMetadata";
	public static final String INTENT_EXTRA_ALARM_METADATA_TYPE = "com.sytetix.library.extraAlarmMetadataType";
	public static final String INTENT_EXTRA_ALARM_METADATA_ENCODING = "com.sytetix.library.extraAlarmMetadataEncoding";
	public static final String INTENT_EXTRA_ALARM_MUTE_IF_BUSY = "com.sytetix.library.extraAlarmMuteIfBusy";
	
	public static final String INTENT_EXTRA_GCM_REGISTRATION_ID = "com.sytetix.library.extraGcmRegistrationId";
	public static final String INTENT_EXTRA_GCM_REGISTRATION_STATUS = "com.sytetix.library.extraGcmRegistrationStatus";
	public static final String INTENT_EXTRA_USER_NUMBER = "com.sytetix.library.extraUserNumber";
	public static final String INTENT_EXTRA_RESPONSE_STATUS_CODE = "com.sytetix.library.extraResponseStatusCode";
	public static final String INTENT_EXTRA_SEARCH_USERS_STRING = "com.sytetix.library.intentExtraSearchUsersString";

	public static final String INTENT_EXTRA_RECEIVING_USER_ACTION_TYPE = "com.sytetix.library.extraActionType";
	public static final String INTENT_EXTRA_RECEIVED_CODE = "com.sytetix.library.extraReceivedCode";
		
	/**
	 * Six consecutive codes, 0 through 5, in one numbering. A new code should take 6, so that the
	 * existing values keep their meaning for any code that stores or compares them.
	 */
	public static final int RECEIVED_USERS = 0;
	public static final int RECEIVED_PROCESSING_USERS = 1;
	public static final int RECEIVED_SAVING_USERS = 2;
	public static final int RECEIVED_USERS_FINISHED = 3;
	public static final int RECEIVED_USERS_SUBSCRIBED = 4;
	public static final int RECEIVED_USERS_REQUEST_FAILED = 5;
	
	public static final int CONSTANT_SEARCH_RESULT_NUMBERS = 50;
	
	/**
	 * Thirteen consecutive codes, 0 through 12, for outbound chat types.
	 * OUTBOUND_CHAT_CALLBACK_TYPE holds 12, so the next free value is 13; reusing an existing
	 * number would make the two types indistinguishable.
	 */
	public static final int OUTBOUND_CHAT_SENT = 0;
	public static final int OUTBOUND_CHAT_DELIVERY_RECEIVED = 1;
	public static final int OUTBOUND_CHAT_RECEIVED = 2;
	public static final int OUTBOUND_CHAT_TIMESTAMP = 3;
	public static final int OUTBOUND_CHAT_GROUP_MESSAGE = 4;
	public static final int OUTBOUND_CHAT_SERVER_RECEIVED = 5;
	public static final int OUTBOUND_CHAT_SENT_SELECTED = 6;
	public static final int OUTBOUND_CHAT_RECEIVED_SELECTED = 7;
	public static final int OUTBOUND_CHAT_PRESENCE_RECEIVED = 8;
	public static final int OUTBOUND_CHAT_SERVER_QUICK_RESPONCE_RECEIVED = 9;
	public static final int OUTBOUND_SYSTEM_MESSAGE_RECEIVED = 10;
	public static final int OUTBOUND_CHAT_READ_RECEIPT_RECEIVED = 11;
	public static final int OUTBOUND_CHAT_CALLBACK_TYPE = 12;
	
	/**
	 * Unlike the namespaced keys, this value is readable text containing a space and carries no
	 * package prefix, so it matches only a communicator string that is exactly equal to it,
	 * including case.
	 */
	public static final String SYSTEM_MESSAGE_COMMUNICATOR_IDENTIFIER = "System Message";
	

        /**
         * The recovery action, the extra that follows it, and the three codes further down form
         * one group; the action value uses the same prefix as the other broadcasts.
         */
        public static final String ACTION_SIP_CALL_RECOVERY = "com.sytetix.library.callRecovery";
	public static final String INTENT_EXTRA_CALL_RECOVERY = "com.sytetix.library.extra.callRecovery";
	
        /**
         * The values of this action and of ACTION_SIP_CALL_CHANGED use .phone.action. and
         * .service. path segments and uppercase endings rather than the camel-case pattern above,
         * so they must be copied exactly.
         */
        public static final String ACTION_SIP_CALL_UI = "com.sytetix.library.phone.action.INCALL";
	public static final String INTENT_EXTRA_CALL_INFO = "com.sytetix.library.extra.callInfo";
	public static final String INTENT_EXTRA_CALL_NOTIFICATION = "com.sytetix.library.extra.callNotification";
        public static final String ACTION_SIP_CALL_CHANGED = "com.sytetix.library.service.CALL_CHANGED";

	
	/**
	 * These codes run from 1 to 3, so 0 is not one of them; a default or unset value of 0
	 * therefore stays distinct from all three.
	 */
	public static final int CALL_RECOVERY_START = 1;
	public static final int CALL_RECOVERED = 2;
	
	public static final int CALL_HANGUP_ON_RECONNECT = 3;
	
	// Decrypted alarm intent extras
	
	public static final String KEY_DECRYPTED_ALARM_TITLE = "alarm_title";
	public static final String KEY_DECRYPTED_ALARM_CONTENT = "alarm_content";
	public static final String KEY_DECRYPTED_ALARM_LOCATION = "alarm_location";
	public static final String KEY_DECRYPTED_ALARM_METADATA = "alarm_metadata";
	
	/**
	 * The message keys follow the alarm keys' form but begin with message_, so the two sets of
	 * short, unprefixed keys never overlap.
	 */
	public static final String KEY_DECRYPTED_MESSAGE_CONTENT = "message_content";
	public static final String KEY_DECRYPTED_MESSAGE_METADATA = "message_metadata";
	
	/**
	 * The reminder keys use hyphens, while the ringtone keys below use underscores; each string
	 * must be matched exactly, since the two styles are not interchangeable.
	 */
	public static final String KEY_REMINDERS_ALARM = "alarm-notifications";
	public static final String KEY_REMINDERS_TEXT = "text-notifications";
	public static final String KEY_REMINDERS_MISSED_CALL = "missedcall-notifications";	
	public static final String KEY_REMINDERS_FONT_SIZE = "font-size";
	
	public static final String KEY_RINGTONES_TEXT = "default_ringtone_text";
	public static final String KEY_RINGTONES_PRIORITY_TEXT = "default_ringtone_priority_text";
	public static final String KEY_RINGTONES_CALL = "default_ringtone_incoming_call";
	public static final String KEY_RINGTONES_ALARM = "default_ringtone_alarm";
	public static final String KEY_RINGTONES_MISSED_CALL = "default_ringtone_missed_call";
	
	/**
	 * The values rise with the priority named, so a numeric comparison orders LOW (0) below NORMAL
	 * (1) below HIGH (2), and FAKE at -1 sits below all of them.
	 */
	public static final int SOUND_PRIORITY_FAKE = -1;
	public static final int SOUND_PRIORITY_LOW = 0;
	public static final int SOUND_PRIORITY_NORMAL = 1;
	public static final int SOUND_PRIORITY_HIGH = 2;
	
	/**
	 * Three distinct codes, 0 to 2, so a single int tells the variants apart; a new variant needs
	 * a value not already used here.
	 */
	public static final int APPLICATION_SYTETIX_ONE = 0;
	public static final int APPLICATION_SYTETIX_ME = 1;
	public static final int APPLICATION_CERNER = 2;
	
	/**
	 * Each value is the number of beeps minus one: ONCE is 0, TWICE is 1 and THREE is 2. Code that
	 * turns the constant into a count must add one.
	 */
	public static final int CONSTANT_BEEP_TONE_ONCE = 0;
	public static final int CONSTANT_BEEP_TONE_TWICE = 1;
	public static final int CONSTANT_BEEP_TONE_THREE = 2;
	
	/**
	 * The two configuration codes are 1 and 3, and this interface assigns no 2, so they are not a
	 * dense range starting at zero and cannot be used directly as array indexes.
	 */
	public static final int CONFIGURATION_DISABLE_XMPP = 1;
	public static final int CONFIGURATION_ENABLE_LOCKS = 3;
	
	/**
	 * A lowercase literal; a String.equals comparison against it is case-sensitive, so "Success"
	 * would not match.
	 */
	public static final String GCM_REGISTRATION_STATUS_SUCCESS = "success";
	public static final String INTENT_STICKY_CERNER_BOOT_COMPLETE = "com.sytetix.library.cernerBootComplete";
	
	/**
	 * Both return values begin with an asterisk, so a check on the first character alone cannot
	 * tell them apart. They differ in length, five characters for the acknowledgement and four for
	 * the negative one, so compare the whole string.
	 */
	public static final String ALARM_RETURN_VALUE_ACK = "*ACKN";
	public static final String ALARM_RETURN_VALUE_NACK = "*NAK";
	
}
