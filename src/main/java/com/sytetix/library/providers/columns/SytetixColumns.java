package com.sytetix.library.providers.columns;

import android.net.Uri;

public interface SytetixColumns {

	// Basic content provider data for authority
	public static final String AUTHORITY = "com.sytetix.library.providers.SytetixContentProvider";
	/**
	 * Each authority must equal the authority its provider declares to Android. The CONTENT_URI
	 * constants below spell this text out again instead of referencing these fields, so changing
	 * one of these strings means changing the matching URI literals too.
	 */
	public static final String ALARM_AUTHORITY="com.sytetix.library.providers.AlarmsContentProvider";
	public static final String MESSAGE_AUTHORITY="com.sytetix.library.providers.SytetixMessageContentProvider";
	public static final String CALL_AUTHORITY="com.sytetix.library.providers.SytetixCallContentProvider";
	public static final String CAPABILITIES_AUTHORITY = "com.sytetix.library.providers.SytetixCapablitiesContentProvider";
	public static final String BUILDING_AUTHORITY = "com.sytetix.library.providers.SytetixBuildingsContentProvider";

	
	// Basic table for CONTACT group
	public interface UsersColumns {

		/**
		 * The column must be named exactly "_id", because Android's CursorAdapter needs a column
		 * with that name to bind rows.
		 */
		public static final String _ID = "_id";
		public static final String JABBER_ID = "jabberId";
		public static final String DISPLAY_NAME = "displayName";
		public static final String FIRST_NAME = "firstName";
		public static final String LAST_NAME = "lastName";
		public static final String UNIT = "unit";
		public static final String BUILDING = "building";
		public static final String PRESENCE = "presence";
		public static final String STATUS = "status";
		public static final String TELEPHONE_NUMBER = "telephoneNumber";
		public static final String XMPP_AVAILABLE = "xmppAvailable";
		public static final String CAPS_HASH = "capabilitiesHash";
		public static final String GROUP = "volateGroup";
		public static final String ON_CALL = "onCall";
		public static final String LOW_BATTERY = "lowBattery";
		public static final String PENDING_MESSAGES = "pendingMessages";
		public static final String NICKNAME = "nickname";
		public static final String TITLE = "title";
		public static final String IMAGE_NAME = "imageName";
		/**
		 * These four flag columns hold the 0/1 codes from FavoriteState, QuickContactState,
		 * SearcResultState and SubscribedState below, where 1 means the flag is set.
		 */
		public static final String IS_FAVORITE = "isFavorite";
		public static final String IS_QUICK_CONTACT = "isQuickContact";
		public static final String IS_SEARCH_RESULT = "isSearchResult";
		public static final String SUBSCRIBED = "subscribed";

		
		public interface FavoriteState {
			public static final int IS_FAVORITE_STATE=1;
			public static final int IS_NOT_FAVORITE_STATE=0;
		}

		public interface QuickContactState {
			public static final int IS_QUICK_CONTACT_STATE=1;
			public static final int IS_NOT_QUICK_CONTACT_STATE=0;
		}
		
		public interface SubscribedState {
			public static final int IS_SUBSCRIBED_STATE=1;
			public static final int IS_NOT_SUBSCRIBED_STATE=0;
		}
		
		public interface SearcResultState  {
			public static final int IS_A_SEARCH_RESULT_STATE=1;
			public static final int IS_NOT_A_SEARCH_RESULT_STATE=0;
		}

		public static final String TABLE_NAME_USERS = "sytetix_users";

        public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
						"SytetixContentProvider/" + TABLE_NAME_USERS);
		
		/**
		 * Adds /distinctUnit to the users path. It is marked deprecated, so Java flags every use
		 * of it.
		 */
		@Deprecated
        public static final Uri CONTENT_URI_DISTINCT_UNIT = Uri.parse("content://com.sytetix.library.providers." +
				"SytetixContentProvider/" + TABLE_NAME_USERS + "/distinctUnit");
		
        /**
         * The /userDetail segment gives the provider a path it can tell apart from plain access to
         * the users table.
         */
        public static final Uri CONTENT_URI_USER_DETAIL = Uri.parse("content://com.sytetix.library.providers." +
				"SytetixContentProvider/" + TABLE_NAME_USERS + "/userDetail");
        
        /*
         * Only user rows
         */
        public static final String DIR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sytetix." + TABLE_NAME_USERS;
        
        /*
         * Only one user row
         */
        public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.sytetix." + TABLE_NAME_USERS;
	}
	
   public interface CallsColumns {
		
		public static final String _ID = "_id";
		public static final String CALLER_ID = "callerId";
		public static final String CALLER_JID = "callerJabberId";
		public static final String CALLER_ID_NAME = "callerIdName";
		public static final String TIME_STAMP = "timeStamp";
		public static final String DURATION = "duration";
		public static final String INCOMING = "incoming";
		public static final String ANSWERED = "answered";
		public static final String SEEN = "seen";
		public static final String RATING = "rating";
		public static final String SIP_UUID = "sipUuid";
		/**
		 * Shares its field name with UsersColumns.TELEPHONE_NUMBER but holds a different column
		 * string, so code for the calls table must use this constant.
		 */
		public static final String TELEPHONE_NUMBER = "reveivedTelephoneNumber";
		
		/**
		 * The SEEN column reads the reverse of a plain boolean: 0 means seen and 1 unseen.
		 * Selecting new calls therefore compares SEEN with UNSEEN_CALL (1).
		 */
		public interface SeenCallState {
			public static final int SEEN_CALL=0;
			public static final int UNSEEN_CALL=1;
		}
		
		/**
		 * The INCOMING column also reverses a plain boolean: 0 marks an incoming call and 1 an
		 * outgoing one.
		 */
		public interface IncomingState {
			public static final int INCOMING_CALL=0;
			public static final int OUTGOING_CALL=1;
		}

		/**
		 * ANSWERED codes 0 to 2 stand for real outcomes. INVALID is -1, outside that range, so it
		 * can't be mistaken for any of them.
		 */
		public interface AnsweredState {
			public static final int INVALID=-1;
			public  static final int CALL_MISSED=0;
			public  static final int CALL_REJECTED=1;
			public static final int RESPONDED=2;
		}
		
		/**
		 * This table name becomes the last path segment of every calls URI and the suffix of both
		 * MIME types below.
		 */
		public static final String TABLE_NAME_CALLS = "sytetix_calls";
		
        /**
         * Calls are addressed under CALL_AUTHORITY, which belongs to a different provider than the
         * one serving users.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
				"SytetixCallContentProvider/" + TABLE_NAME_CALLS);
        
        /**
         * The call_and_user and call_for_user segments extend the calls path, so the provider can
         * match these queries separately from plain table access.
         */
        public static final Uri CONTENT_URI_CALLS_AND_ASSOCIED_USER = Uri.parse("content://com.sytetix.library.providers." +
				"SytetixCallContentProvider/" + TABLE_NAME_CALLS + "/call_and_user");
        
        public static final Uri CONTENT_URI_CALL_LOG_FOR_USER = Uri.parse("content://com.sytetix.library.providers." +
				"SytetixCallContentProvider/" + TABLE_NAME_CALLS + "/call_for_user");
        
        /*
         * Only call rows
         */
        public static final String DIR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sytetix." + TABLE_NAME_CALLS;
        
        /*
         * Only one call row
         */
        public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.sytetix." + TABLE_NAME_CALLS;
        
   }
	
	
	public interface UserCapabilitiesColumns {
		
		/**
		 * The field is named ID rather than _ID, but the stored column is still "_id".
		 */
		public static final String ID = "_id";
		
		public static final String CAPS_HASH = "capsHash";
		public static final String CLIENT = "client";
		public static final String VOIP = "voip";
		public static final String SUPPORT_CHAT_STATES = "supportChatStates";
		public static final String SUPPORT_RECEIPTS = "supportReceipts";
		public static final String CAPABILITIES = "capabilities";
		public static final String CAPS_STRING = "capsStr";
		
		/**
		 * The table name for capability rows, which also forms the end of their URI and MIME
		 * types.
		 */
		public static final String TABLE_NAME_CAPABILITIES = "sytetix_users_capabilities";
		
		/**
		 * Capability rows are addressed under the main AUTHORITY (SytetixContentProvider), not
		 * under CAPABILITIES_AUTHORITY.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixContentProvider/" + TABLE_NAME_CAPABILITIES);

		/*
	     * Only capabilities rows
	     */
		public static final String DIR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sytetix." + TABLE_NAME_CAPABILITIES;
	    
		/*
	     * Only one capabilities row
	     */
		public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.sytetix." + TABLE_NAME_CAPABILITIES;
	}
	
	
	public interface UserMessageColumns {
		
		/**
		 * As in UserCapabilitiesColumns, the field is named ID but the column string is "_id".
		 */
		public static final String ID = "_id";
		public static final String SENDER = "sender";
		public static final String CHAT_THREAD_ID = "chatThreadId";
		public static final String TIMESTAMP = "timestamp";
		public static final String CIPHER_TEXT = "cipherText";
		public static final String ENCRYPTION_STATE = "encryptionState";
		public static final String PRIORITY = "priority";
		public static final String READ = "read";
		public static final String COMMUNICATOR = "communicator";
		public static final String CALLBACK_URL = "callbackUrl";
		public static final String BUTTON_LABEL = "buttonLabel";
		public static final String READTIMESTAMP = "readtimestamp";
		public static final String UUID = "uuid";
		public static final String RECEIPT_CLIENT = "receiptClient";
		public static final String RECEIPT_SERVER = "receiptServer";
		public static final String RECEIPT_REQUEST = "receiptRequest";
		public static final String DELAYED = "delayed";
		public static final String OUTBOUND = "outbound";
		
		/**
		 * ENCRYPTION_STATE codes: 0 is ENCRYPTED, 1 DECRYPTED and 2 MISSING_DATA.
		 * AlarmsColumns.EncryptionState uses the same three numbers.
		 */
		public interface EncryptionState {
			public static final int ENCRYPTED=0;
			public static final int DECRYPTED=1;
			public static final int MISSING_DATA=2;
		}
		/**
		 * The READ column reverses a plain boolean: 0 means read and 1 unread, so unread filters
		 * compare READ with UNREAD (1).
		 */
		public interface ReadState {
			public static final int READ=0;
			public static final int UNREAD=1;
		}
		
		public static final String TABLE_NAME_MESSAGES = "sytetix_users_messages";
		
		/**
		 * All message URIs sit under MESSAGE_AUTHORITY. The five variants below add one segment
		 * each (group_message, unreadMessageCounter, notDeliveredMessageCounter, all_messages,
		 * text_for_user), which the provider uses to choose the query.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixMessageContentProvider/" + TABLE_NAME_MESSAGES);
		
		public static final Uri CONTENT_URI_GROUP_MESSAGE = Uri.parse("content://com.sytetix.library.providers." +
				"SytetixMessageContentProvider/" + TABLE_NAME_MESSAGES + "/group_message");
		 
		public static final Uri CONTENT_URI_UNREAD_MESSAGE_COUNTER = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixMessageContentProvider/" + TABLE_NAME_MESSAGES + "/unreadMessageCounter");
		
		public static final Uri CONTENT_URI_NOT_DELIVERED_MESSAGE_COUNTER = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixMessageContentProvider/" + TABLE_NAME_MESSAGES + "/notDeliveredMessageCounter");
		
		public static final Uri CONTENT_URI_ALL_MESSAGES = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixMessageContentProvider/" + TABLE_NAME_MESSAGES + "/all_messages");
		
		public static final Uri CONTENT_URI_TEXT_FOR_USER = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixMessageContentProvider/" + TABLE_NAME_MESSAGES + "/text_for_user");

		/*
	     * Only user message text rows
	     */
		public static final String DIR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sytetix." + TABLE_NAME_MESSAGES;
	    
		/*
	     * Only one message text row
	     */
		public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.sytetix." + TABLE_NAME_MESSAGES;
	}
	
	public interface DraftMessageColumns {
		
		public static final String ID = "_id";
		public static final String DRAFT_CIPHER_TEXT = "draftContent";
		/**
		 * Uses the same column string, "chatThreadId", as UserMessageColumns.CHAT_THREAD_ID.
		 */
		public static final String THREAD_ID = "chatThreadId";
		
		public static final String TABLE_NAME_DRAFT_MESSAGES = "sytetix_draft_messages";
		
		public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixMessageContentProvider/" + TABLE_NAME_DRAFT_MESSAGES);
	}
		
	public interface AlarmsColumns {
		
		public static final String _ID = "_id";
		
		public static final String ALERT_ID = "alertId";
		public static final String ACTUAL_TIMESTAMP = "actualTimestamp";
		public static final String TIME_STAMP = "timeStamp";
		public static final String ENCRYPTION_STATE = "encryptionState";
		public static final String CIPHER_TEXT = "cipherText";
		public static final String EXPIRATION_SECONDS = "expirationSeconds";
		public static final String READ = "read";
		public static final String HIGHT_PRIORITY = "highPriority";
		public static final String TYPE = "type";
		public static final String TITLE_KEY = "titleKey";
		public static final String RESPONSE_TEXT = "responseText";
		public static final String URL = "url";
		public static final String IQ_FROM = "iqFrom";
		public static final String IQ_IDENTITY = "iqIdentity";
		public static final String ESCALATION = "escalation";
		public static final String RESPONSE_TIME_STAMP = "responseTimeStamp";
		public static final String CHOICES = "choices";
		public static final String SEQUENCE_NUMBER = "sequenceNumber";
		public static final String RESPONDED = "responded";
		public static final String PRIORITY_LEVEL = "priorityLevel";
		public static final String RING_TONE = "ringTone";
		public static final String MUTE_IF_BUSY = "muteIfBusy";
		public static final String CALLBACK_NUMBER = "callbackNumber";
		public static final String PRIORITY_VALUE = "priorityValue";
		public static final String PRIORITY_TEXT = "priorityText";
		public static final String READ_RECEIPT_REQUEST = "readReceiptRequired";
		public static final String DELIVERY_RECEIPT_REQUEST = "deliveryReceiptRequired";
		public static final String METADATA_TYPE = "metadataType";
		public static final String METADATA_ENCODING = "metadataEncoding";
		
		/**
		 * The same codes as UserMessageColumns.EncryptionState: 0 encrypted, 1 decrypted, 2
		 * missing data.
		 */
		public interface EncryptionState {
			public static final int ENCRYPTED=0;
			public static final int DECRYPTED=1;
			public static final int MISSING_DATA=2;
		}
		
		/**
		 * A general encoding for true/false values stored as integers: 0 for false, 1 for true.
		 */
		public interface BooleanToIntState {
			public static final int FALSE=0;
			public static final int TRUE=1;
		}
		
		/**
		 * RESPONDED column codes: 0 ignored, 1 response needed, 2 responded.
		 * CallsColumns.AnsweredState.RESPONDED is also 2, but it belongs to a different column and
		 * table.
		 */
		public interface RespondedState {
			public static final int ALARM_IGNORED=0;
			public static final int RESPONSE_NEEDED=1;
			public static final int RESPONDED=2;
		}
		
		public static final String TABLE_NAME_ALARMS = "sytetix_alarms";
		
		public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
           "AlarmsContentProvider/" + TABLE_NAME_ALARMS);

		/*
	     * Only alarm rows
	     */
		public static final String DIR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sytetix." + TABLE_NAME_ALARMS;
	    
		/*
	     * Only one alarm row
	     */
		public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.sytetix." + TABLE_NAME_ALARMS;
	}
	
	public interface BuildingsUnitColumns {
		
		public static final String _ID = "_id";
		
		public static final String URI = "uri";
		public static final String ETAG = "etag";
		public static final String BUILDING_NAME = "buildingName";
		public static final String UNIT_NAME = "unitName";
		public static final String TYPE = "type";
		
		/**
		 * Codes for the TYPE column: 0 marks a building row and 1 a unit row.
		 */
		public interface BuildingType {
			public static final int BUILDING=0;
			public static final int UNIT=1;
		}
		
		public static final String TABLE_NAME_BUILDINGS = "sytetix_buildings";
		
		/**
		 * Building rows are addressed under BUILDING_AUTHORITY, with the table name as the only
		 * path segment.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.sytetix.library.providers." +
           "SytetixBuildingsContentProvider/" + TABLE_NAME_BUILDINGS);

		/*
	     * Only building rows
	     */
		public static final String DIR_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sytetix." + TABLE_NAME_BUILDINGS;
	    
		/*
	     * Only one building row
	     */
		public static final String ITEM_CONTENT_TYPE = "vnd.android.cursor.item/vnd.sytetix." + TABLE_NAME_BUILDINGS;
	}
	
}
