/*
 * Exposes the sytetix_alarms table to other components through the ContentProvider interface.
 * onCreate must run first: it opens the alarm database and stores the handle in sqlDB, which every
 * query, insert, update and delete then uses. Each operation first matches the URI with the shared
 * static UriMatcher, which picks the whole-table or single-row branch; any other path makes the
 * operation throw IllegalArgumentException. Inserts, and updates or deletes that change at least
 * one row, send a change notification through the content resolver.
 */
package com.sytetix.library.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.SytetixAlarmsDb;

import java.util.HashMap;
import java.util.Map;

/**
 * Content provider over the sytetix_alarms table. The bare table path is the whole table, and the
 * table path plus a numeric id is one row.
 */
public class AlarmsContentProvider extends ContentProvider {

	/**
	 * Table name used in SQL and as the first path segment of both URIs this provider matches.
	 */
	public static final String TABLE_NAME_ALARMS = "sytetix_alarms";
	/**
	 * Match codes returned by sUriMatcher: ALARMS is the bare table path and ALARM_ID is the table
	 * path plus a numeric id.
	 */
	private static final int ALARM_ID = 1;
	private static final int ALARMS = 0;
	/**
	 * Identity map from requested column names to table columns. Only the whole-table query
	 * installs it, so only that query checks requested columns against these keys.
	 */
	private static Map<String, String> sAlarmProjMap;
	private static final UriMatcher sUriMatcher;

	/**
	 * Set once in onCreate and shared by every operation; null if the database did not open.
	 */
	private SQLiteDatabase sqlDB;

	static {
		// With NO_MATCH, unregistered URIs fall to the default branches, which throw.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.sytetix.library.providers.AlarmsContentProvider", TABLE_NAME_ALARMS, ALARMS);
		// The # wildcard matches only a numeric segment, so sytetix_alarms/42 matches but
		// sytetix_alarms/abc does not.
		sUriMatcher.addURI("com.sytetix.library.providers.AlarmsContentProvider", TABLE_NAME_ALARMS + "/#",
				ALARM_ID);
		sAlarmProjMap = new HashMap<String, String>();
		sAlarmProjMap.put("_id", "_id");
		sAlarmProjMap.put("iqFrom", "iqFrom");
		sAlarmProjMap.put("iqIdentity", "iqIdentity");
		sAlarmProjMap.put("cipherText", "cipherText");
		sAlarmProjMap.put("titleKey", "titleKey");
		sAlarmProjMap.put("ringTone", "ringTone");
		sAlarmProjMap.put("priorityText", "priorityText");
		sAlarmProjMap.put("timeStamp", "timeStamp");
		sAlarmProjMap.put("responseTimeStamp", "responseTimeStamp");
		sAlarmProjMap.put("readReceiptRequired", "readReceiptRequired");
		sAlarmProjMap.put("deliveryReceiptRequired",
				"deliveryReceiptRequired");
		sAlarmProjMap.put("read", "read");
		sAlarmProjMap.put("responded", "responded");
		sAlarmProjMap.put("highPriority", "highPriority");
		sAlarmProjMap.put("priorityValue", "priorityValue");
		sAlarmProjMap.put("choices", "choices");
		sAlarmProjMap.put("priorityLevel", "priorityLevel");
		sAlarmProjMap.put("escalation", "escalation");
		sAlarmProjMap.put("expirationSeconds", "expirationSeconds");
		sAlarmProjMap.put("type", "type");
		sAlarmProjMap.put("muteIfBusy", "muteIfBusy");
		sAlarmProjMap.put("sequenceNumber", "sequenceNumber");
		sAlarmProjMap.put("callbackNumber", "callbackNumber");
		sAlarmProjMap.put("url", "url");
		sAlarmProjMap.put("actualTimestamp", "actualTimestamp");
		sAlarmProjMap.put("responseText", "responseText");
		sAlarmProjMap.put("encryptionState", "encryptionState");
		sAlarmProjMap.put("alertId", "alertId");
		sAlarmProjMap.put("metadataType", "metadataType");
		sAlarmProjMap.put("metadataEncoding", "metadataEncoding");
	}

	@Override
	public boolean onCreate() {
		// Gets the shared database holder with the application context and opens it; false is
		// returned when no handle results.
		SytetixAlarmsDb usersDB = SytetixAlarmsDb.getInstance(
				getContext().getApplicationContext()).open();
		this.sqlDB = usersDB.getDb();
		return this.sqlDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NAME_ALARMS);
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			queryBuilder.setTables(TABLE_NAME_ALARMS);
			queryBuilder.setProjectionMap(sAlarmProjMap);
			break;
		case ALARM_ID:
			// The id is the second path segment, so sytetix_alarms/42 adds _id=42 to the query.
			queryBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			// This rewrites only an empty sort order to null, so no ORDER BY is built; any other
			// order passes through unchanged. The whole-table branch does not do this.
			if ((sortOrder == null) || sortOrder.equals("")) {
				sortOrder = null;
				break;
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// The caller's selection and arguments are combined with any appended _id condition;
		// groupBy and having are not used.
		Cursor c = queryBuilder.query(sqlDB, projection, selection,
				selectionArgs, null, null, sortOrder);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri = null;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			// insert returns -1 on failure. A failed row then skips the block below and falls out
			// of the switch into the exception, the same as an unmatched or single-row URI.
			long row = sqlDB.insert(TABLE_NAME_ALARMS, "", values);

			// If record is added successfully
			if (row > 0) {
				// For new row 42 this yields the alarms content URI with /42 appended, which is
				// both the notified and the returned URI.
				_uri = ContentUris
						.withAppendedId(SytetixColumns.AlarmsColumns.CONTENT_URI, row);
				getContext().getContentResolver().notifyChange(_uri, null);
				return _uri;
			}
		}
		throw new IllegalArgumentException("Unknown URI: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, final String selection,
			final String[] selectionArgs) {
		// Empty values are rejected before the URI is matched, so even an unsupported URI reports
		// this error first.
		if (values.size() == 0) {
			throw new IllegalArgumentException("No content values for update");
		}
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			count = sqlDB.update(TABLE_NAME_ALARMS, values, selection,
					selectionArgs);
			break;

		case ALARM_ID:
			// The last path segment is taken as the id and bound as an argument; the caller's
			// selection and arguments are ignored on this path.
			String alarmid = uri.getPathSegments().get(
					uri.getPathSegments().size() - 1);
			count = sqlDB.update(
					TABLE_NAME_ALARMS,
					values,
					"_id" + " = ?",
					new String[] { alarmid });
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the request URI are notified only when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		int rowsCount;
		switch (sUriMatcher.match(uri)) {
		case ALARMS:
			// A null whereClause deletes every row of the table.
			rowsCount = sqlDB.delete(TABLE_NAME_ALARMS, whereClause, whereArgs);
			break;
		case ALARM_ID:
			String alarmId = uri.getPathSegments().get(
					uri.getPathSegments().size() - 1);
			rowsCount = sqlDB.delete(
					TABLE_NAME_ALARMS,
					"_id" + " = ?",
					new String[] { alarmId });
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Notifies the table content URI rather than the request URI that update uses.
		if (rowsCount > 0) {
			getContext().getContentResolver().notifyChange(
					SytetixColumns.AlarmsColumns.CONTENT_URI, null);
		}
		return rowsCount;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		// The table URI reports a directory MIME type and the id URI an item type, both ending in
		// vnd.sytetix.sytetix_alarms.
		case ALARMS:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sytetix."
					+ TABLE_NAME_ALARMS;
			break;
		case ALARM_ID:
			type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sytetix."
					+ TABLE_NAME_ALARMS;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}
}
