/*
 * Runs queries, inserts and updates on the alarms table through the shared CoreDb handle, as a
 * lazily created singleton. Query methods wrap their cursors in AsyncCursorWrapper, which takes
 * its own open count, so the caller's close and the cursor's close each release one hold.
 * updateEncryptedData writes the ciphertext and then reads the same row back through getAlarms;
 * BeanEncryptionManager uses that cursor to build its broadcast.
 */
package com.sytetix.service.newpersistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixAlarm;
import com.sytetix.library.providers.columns.SytetixColumns;

/**
 * Access to the sytetix_alarms table, where rows are keyed by iqIdentity. Callers open() before use
 * and close() afterwards.
 */
public class SytetixAlarmsDb extends CoreDb<SytetixAlarmsDb> implements SytetixColumns.AlarmsColumns {

	private static SytetixAlarmsDb sInstance;
	public static final String UUID = "iqIdentity";

	protected SytetixAlarmsDb(final Context ctx) {
		// This name is the file that delete() removes; the open helper comes from
		// SytetixUsersSQLiteOpenHelper.getDefault.
		super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(ctx));
	}

	public static SytetixAlarmsDb getInstance(Context ctx) {
		// Double-checked creation, so only the first call builds the instance and later calls
		// ignore ctx.
		if (sInstance == null) {
			synchronized (SytetixAlarmsDb.class) {
				if (sInstance == null) {
					// The application context is used when one is available, so the singleton
					// keeps no shorter-lived context.
					final Context c = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
					sInstance = new SytetixAlarmsDb(c);
				}
			}
		}
		return sInstance;
	}

	public Cursor getAlarms(final String[] projection, final String selection, final String[] selectionArgs) {
		// db.query runs on the static handle before the wrapper calls open(), so the handle must
		// already be open; for example, the caller's open gives count 1, the wrapper makes it 2,
		// the caller's close leaves 1 and the cursor's background close brings it to 0.
		return new AsyncCursorWrapper("getAlarms", SytetixAlarmsDb.this, db.query("sytetix_alarms", projection, selection, selectionArgs, null, null, null));
	}

	public Cursor getAlarm(final String uuid) {
		String selection = "iqIdentity = ? ";
		String[] selectionArgs = { uuid };

		// A null projection returns every column of the matching row.
		return new AsyncCursorWrapper("getAlarms", SytetixAlarmsDb.this, db.query("sytetix_alarms", null, selection, selectionArgs, null, null, null));
	}

	public Cursor getAlarmsByOrder(final String[] projection, final String selection, final String[] selectionArgs, final String order) {
		return new AsyncCursorWrapper("getAlarmsByOrder", SytetixAlarmsDb.this, db.query("sytetix_alarms", projection, selection, selectionArgs, null, null, order));
	}

	public int removeAllAlarms() {
		// A null where clause deletes every row, and the return value is the number of rows
		// removed.
		return db.delete("sytetix_alarms", null, null);
	}

	public long add(SytetixAlarm alarm) {
		ContentValues values = new ContentValues();

		values.put("iqFrom", alarm.getIqFrom());
		values.put("iqIdentity", alarm.getIqIdentity());
		values.put("titleKey", alarm.getTitleKey());
		values.put("ringTone", alarm.getRingTone());
		values.put("priorityText", alarm.getPriorityText());
		values.put("priorityLevel", alarm.getPriorityLevel());
		values.put("type", alarm.getType());
		values.put("timeStamp", alarm.getTimeStamp());
		// Stored as the long returned by getTime(); a null response timestamp throws here and
		// nothing is inserted.
		values.put("responseTimeStamp", alarm.getResponseTimeStamp().getTime());
		values.put("readReceiptRequired", alarm.getReadReceiptRequired());
		values.put("deliveryReceiptRequired", alarm.getDeliveryReceiptRequired());
		values.put("read", alarm.getRead());
		values.put("responded", alarm.getResponded());
		values.put("highPriority", alarm.getHighPriority());
		values.put("priorityValue", alarm.getPriorityValue());
		values.put("escalation", alarm.getEscalation());
		values.put("expirationSeconds", alarm.getExpirationSeconds());
		values.put("sequenceNumber", alarm.getSequenceNumber());
		values.put("muteIfBusy", alarm.getMuteIfBusy());
		values.put("callbackNumber", alarm.getCallBackNumber());
		values.put("url", alarm.getUrl());
		values.put("choices", alarm.getChoices());
		values.put("actualTimestamp", alarm.getActualTimestamp());
		values.put("responseText", alarm.getResponseText());
		values.put("encryptionState", alarm.getEncryptionState());
		values.put("alertId", alarm.getAlertID());
		values.put("metadataType", alarm.getMetadataType());
		values.put("metadataEncoding", alarm.getMetadataEncoding());

		// Returns the new row id, or -1 if SQLite reports an error.
		return db.insert("sytetix_alarms", null, values);
	}

	public boolean updateAlarm(ContentValues values, String alarmUuid) {
		String selection = "iqIdentity = ?";
		String[] selectionArgs = { alarmUuid };

		// True when at least one row had the given iqIdentity.
		return db.update("sytetix_alarms", values, selection, selectionArgs) > 0;
	}

	public Cursor updateEncryptedData(String encryptedData, int encryprionState, String alarmUuid, String[] projection) {
		ContentValues values = new ContentValues();
		values.put("cipherText", encryptedData);
		// BeanEncryptionManager passes 0 here.
		values.put("encryptionState", encryprionState);

		String selection = "iqIdentity = ?";
		String[] selectionArgs = { String.valueOf(alarmUuid) };

		// Which row to update, based on the ID
		db.update("sytetix_alarms", values, selection, selectionArgs);

		// The update's row count is not checked; if no row matched, the returned cursor is simply
		// empty, which callers treat as a missing row.
		Cursor cursor = getAlarms(projection, selection, selectionArgs);

		return cursor;
	}

	public boolean setRead(final String alarmUuid) {
		ContentValues values = new ContentValues();

		// Marks the alarm read by setting the read column to 1; the result is false if no row
		// matched.
		values.put("read", 1);
		return updateAlarm(values, alarmUuid);
	}
}
