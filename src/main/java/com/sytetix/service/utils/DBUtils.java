/*
 * Static helpers for the service's local database. Two methods open a database wrapper, run one
 * lookup or update by telephone number, and close what they opened in a finally block. The read
 * methods map the current row of a cursor into one bean each. Column reads go through private
 * getters that look up the column by name and return a default when the cursor lacks that column,
 * so a projection without a column yields a default instead of an exception. The read methods
 * never move the cursor, so the caller must position it on a row first.
 */
package com.sytetix.service.utils;

import android.database.Cursor;
import android.text.format.DateFormat;

import com.sytetix.library.beans.SytetixAlarm;
import com.sytetix.library.beans.SytetixCall;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixUnitBuilding;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.beans.SytetixUserCapabilities;
import com.sytetix.service.SytetixService;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixCallsDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;

import java.util.Date;

/**
 * Utility Class for Persistence 
 *
 */
public class DBUtils {
	/**
	 * Private constructor, so the class cannot be instantiated from outside.
	 */
	private DBUtils(){}

	/**
	 * Searches the database for the first jabber id associated with the telephoneNumber provided.
	 * @param telephoneNumber
	 * @return the jabber id, or null if none found
	 */
	public static String searchJabberId(String telephoneNumber) {
		// A null number returns before any database is opened.
		if(telephoneNumber == null) return null;

		SytetixUsersDb usersDb = null;
		Cursor cursor = null;
		try {
			usersDb = SytetixUsersDb.getInstance(SytetixService.getContext()).open();
			String searchQuery = "telephoneNumber = ? ";

			String[] args = new String[1];
			args[0] = telephoneNumber;
			// When several users share a number, only the first matching row is used.
			cursor = usersDb.findJabberId(searchQuery,args);
			if( cursor != null ) {
				if( cursor.getCount() > 0 ) {
					cursor.moveToFirst();
					int jabberidColumnIndex = cursor.getColumnIndex("jabberId");
					String jabberId = cursor.getString(jabberidColumnIndex);
					return jabberId;
				}
			}
		}finally
		{
			// Runs on both the return path and on exceptions, so the cursor and database are
			// released either way; exceptions from the query still propagate to the caller.
			DbUtilHelper.closeCursor( cursor);
			DbUtilHelper.closeDb( usersDb);
		}
		// Reached when the cursor is null or has no rows.
		return null;
	}

	/**
	 * Hands the number and jabber id to SytetixCallsDb.updateCaller, closing the database even if
	 * that call throws.
	 */
	public static void updateCallLogs(String telephoneNumber, String callerJabberId) {
		SytetixCallsDb callsDb = null;
		try {
			callsDb = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
			callsDb.updateCaller(telephoneNumber, callerJabberId);
		}finally {
			DbUtilHelper.closeDb(callsDb);
		}
	}

	/**
	 * Builds an alarm from the current row. A missing text column becomes "" and a missing numeric
	 * one becomes 0, except where a default is passed explicitly.
	 */
	public static SytetixAlarm readSytetixAlarm(Cursor cursor) {
		SytetixAlarm alarm = new SytetixAlarm();
		alarm.setId(getLongValue(cursor,"_id"));
		alarm.setIqFrom(getStringValue(cursor,"iqFrom"));
		alarm.setIqIdentity(getStringValue(cursor,"iqIdentity"));
		alarm.setCipherText(getStringValue(cursor,"cipherText"));
		alarm.setRingTone(getStringValue(cursor,"ringTone"));
		alarm.setPriorityText(getStringValue(cursor,"priorityText"));
		alarm.setPriorityLevel(getStringValue(cursor,"priorityLevel"));
		alarm.setType(getStringValue(cursor,"type"));
		// A missing timeStamp column falls back to the current time formatted as hour and minute,
		// for example 9:05, instead of an empty string.
		alarm.setTimeStamp(getStringValue(cursor,"timeStamp", DateFormat.format("h:mm",new Date()).toString() ));
		// A missing responseTimeStamp defaults to now, not to the epoch.
		alarm.setResponseTimeStamp(new Date(getLongValue(cursor,"responseTimeStamp",System.currentTimeMillis())));
		alarm.setReadReceiptRequired(getIntValue(cursor,"readReceiptRequired"));
		alarm.setDeliveryReceiptRequired(getIntValue(cursor,"deliveryReceiptRequired"));
		alarm.setRead(getIntValue(cursor,"read"));
		alarm.setResponded(getIntValue(cursor, "responded", 0));
		alarm.setHighPriority(getIntValue(cursor, "highPriority"));
		alarm.setPriorityValue(getIntValue(cursor, "priorityValue"));
		alarm.setEscalation(getIntValue(cursor, "escalation"));
		alarm.setExpirationSeconds(getIntValue(cursor,"expirationSeconds"));
		alarm.setSequenceNumber(getIntValue(cursor,"sequenceNumber"));
		alarm.setMuteIfBusy(getIntValue(cursor,"muteIfBusy"));
		alarm.setCallBackNumber(getStringValue(cursor,"callbackNumber"));
		alarm.setUrl(getStringValue(cursor,"url"));
		alarm.setChoices(getStringValue(cursor,"choices"));
		alarm.setActualTimestamp(getLongValue(cursor,"actualTimestamp",new Date().getTime()));
		alarm.setResponseText(getStringValue(cursor, "responseText"));
		alarm.setEncryptionState(getIntValue(cursor, "encryptionState"));
		alarm.setMetadataEncoding(getStringValue(cursor, "metadataEncoding"));
		alarm.setMetadataType(getStringValue(cursor, "metadataType"));
		return alarm;
	}

	/**
	 * Most text fields here default to null when the column is missing, while building, status and
	 * capsHash default to "".
	 */
	public static SytetixUser readSytetixUser(Cursor cursor) {
		SytetixUser user = new SytetixUser();
		// The id is read as an int here, unlike the long ids of the other beans.
		user.setId(getIntValue(cursor,"_id"));
		user.setJabberId(getStringValue(cursor,"jabberId", null));
		user.setFirstName(getStringValue(cursor,"firstName", null));
		user.setLastName(getStringValue(cursor,"lastName", null));
		user.setNickname(getStringValue(cursor,"nickname", null));
		user.setDisplayName(getStringValue(cursor,"displayName", null));
		user.setTitle(getStringValue(cursor,"title",null));
		user.setUnit(getStringValue(cursor,"unit", null));
		user.setGroup(getStringValue(cursor,"volateGroup", null));
		user.setTelephoneNumber(getStringValue(cursor,"telephoneNumber", null));
		user.setImageName(getStringValue(cursor, "imageName", null));
		user.setXmppAvailable(getIntValue(cursor,"xmppAvailable"));
		user.setPresence(getIntValue(cursor,"presence"));
		user.setLowBattery(getIntValue(cursor,"lowBattery"));
		user.setPendingMessages(getIntValue(cursor,"pendingMessages"));
		user.setIsFavorite(getIntValue(cursor,"isFavorite"));
		user.setIsQuickContact(getIntValue(cursor,"isQuickContact"));
		user.setBuilding(getStringValue(cursor,"building"));
		user.setSubscribed(getIntValue(cursor,"subscribed"));
		user.setSearchResult(getIntValue(cursor, "isSearchResult"));
		user.setStatus(getStringValue(cursor, "status"));
		user.setCapsHash(getStringValue(cursor, "capabilitiesHash"));
		// Boolean.valueOf gives true only for the text true in any letter case; a missing onCall
		// column gives "" and so false, as does null.
		user.setOnCall(Boolean.valueOf(getStringValue(cursor, "onCall")));
		return user;
	}

	public static SytetixMessage readSytetixMessage(Cursor cursor)  {
		SytetixMessage msg = new SytetixMessage();
		msg.setId(getLongValue(cursor,"_id"));
		msg.setChatThreadId(getStringValue(cursor,"chatThreadId"));
		msg.setOutbound(getIntValue(cursor,"outbound"));
		msg.setPriority(getIntValue(cursor, "priority"));
		msg.setDelayed(getIntValue(cursor, "delayed"));
		msg.setRead(getIntValue(cursor,"read"));
		msg.setReceiptRequest(getIntValue(cursor,"receiptRequest"));
		msg.setReceiptClient(getIntValue(cursor, "receiptClient"));
		msg.setReceiptServer(getIntValue(cursor, "receiptServer"));
		msg.setUuid(getStringValue(cursor, "uuid",null));
		msg.setCipherText(getStringValue(cursor,"cipherText",null));
		msg.setCommunicator(getStringValue(cursor,"communicator",null));
		msg.setSender(getStringValue(cursor,"sender",null));
		// Missing timestamp and readtimestamp columns default to the current time.
		msg.setMessageTimeStamp(new Date(getLongValue(cursor,"timestamp",new  Date().getTime())));
		msg.setReadTimeStamp(new Date(getLongValue(cursor,"readtimestamp",new  Date().getTime())));
		msg.setEncryptionState(getIntValue(cursor, "encryptionState"));
		return msg;
	}

	public static SytetixCall readSytetixCall(Cursor cursor) {
		SytetixCall call = new SytetixCall();
		call.setId(getLongValue(cursor,"_id"));
		call.setDuration(getLongValue(cursor,"duration"));
		call.setIncoming(getIntValue(cursor,"incoming"));
		call.setAnswered(getIntValue(cursor,"answered"));
		call.setSeen(getIntValue(cursor,"seen"));
		call.setRating(getIntValue(cursor,"rating"));
		call.setSipUUID(getStringValue(cursor,"sipUuid",null));
		// The number comes from the reveivedTelephoneNumber column and is null if that column is
		// absent.
		call.setTelephoneNumber(getStringValue(cursor,"reveivedTelephoneNumber",null));
		// Unlike the message timestamps, a missing timeStamp column here gives 0, the epoch,
		// because the two-argument long getter defaults to 0.
		call.setTimeStamp(new Date(getLongValue(cursor,"timeStamp")));
		call.setCallerIDName(getStringValue(cursor,"callerIdName",null));
		// The caller is read from callerId as an int.
		call.setCaller(getIntValue(cursor,"callerId"));
		call.setCallerJabberId(getStringValue(cursor,"callerJabberId",null));
		return call;
	}

	/**
	 * Every field here uses the two-argument string getter, so a missing column gives "".
	 */
	public static SytetixUserCapabilities readCapabilities(Cursor cursor) {
		SytetixUserCapabilities caps = new SytetixUserCapabilities();
		caps.setId(getLongValue(cursor,"_id"));
		caps.setCapabilities(getStringValue(cursor, "capabilities"));
		caps.setCapsHash(getStringValue(cursor, "capsHash"));
		caps.setCapsStr(getStringValue(cursor, "capsStr"));
		caps.setClient(getStringValue(cursor, "client"));
		caps.setVoip(getStringValue(cursor, "voip"));
		caps.setSupportsReceipts(getStringValue(cursor, "supportReceipts"));
		caps.setSupportsChatStates(getStringValue(cursor, "supportChatStates"));
		return caps;
	}

	public static SytetixUnitBuilding readBuildingUnit(Cursor cursor) {
		SytetixUnitBuilding unit = new SytetixUnitBuilding();
		unit.setId(getLongValue(cursor,"_id"));
		unit.setBuildingName(getStringValue(cursor, "buildingName"));
		unit.setUnitName(getStringValue(cursor, "unitName"));
		unit.setType(getIntValue(cursor, "type"));
		unit.setUri(getStringValue(cursor, "uri"));
		unit.setEtag(getStringValue(cursor, "etag"));
		return unit;
	}

	/**
	 * getColumnIndex returns -1 when the cursor has no such column; in that case "" is returned
	 * without calling getString.
	 */
	private static String getStringValue(Cursor cursor, String key) {
		int index = cursor.getColumnIndex(key);
		String result = "";
		if( index != -1 ) {
			result = cursor.getString(index);
		}
		return result;
	}
	
	/**
	 * Same lookup as above, but with a caller-chosen default, which may be null.
	 */
	private static String getStringValue(Cursor cursor, String key,String value) {
		int index = cursor.getColumnIndex(key);
		String result = value;
		if( index != -1 ) {
			result = cursor.getString(index);
		}
		return result;
	}
	
	/**
	 * A missing column gives 0.
	 */
	private static int getIntValue(Cursor cursor, String key) {
		int index = cursor.getColumnIndex(key);
		int result = 0;
		if( index != -1 ) {
			result = cursor.getInt(index);
		}
		return result;
	}
	
	/**
	 * The parameter doubles as the default and is overwritten only when the column exists.
	 */
	private static int getIntValue(Cursor cursor, String key,int result) {
		int index = cursor.getColumnIndex(key);
		if( index != -1 ) {
			result = cursor.getInt(index);
		}
		return result;
	}
	
	/**
	 * A missing column gives 0L.
	 */
	private static long getLongValue(Cursor cursor, String key) {
		int index = cursor.getColumnIndex(key);
		long result = 0;
		if( index != -1 ) {
			result = cursor.getLong(index);
		}
		return result;
	}
	
	/**
	 * The parameter doubles as the default and is overwritten only when the column exists.
	 */
	private static long getLongValue(Cursor cursor, String key,long result) {
		int index = cursor.getColumnIndex(key);
		if( index != -1 ) {
			result = cursor.getLong(index);
		}
		return result;
	}
}
