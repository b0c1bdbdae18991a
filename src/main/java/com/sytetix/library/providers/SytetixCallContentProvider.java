/*
 * Exposes the sytetix_calls table through the ContentProvider interface and adds two read-only
 * join queries with sytetix_users. onCreate opens the calls database into sqlDB, which every
 * method then uses. Each method routes the URI through the shared static UriMatcher. The table and
 * numeric-id paths support query, update and delete, and inserts go only to the table path. The
 * call_and_user and call_for_user paths are served only by query. Successful inserts, updates and
 * deletes notify observers through the content resolver.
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
import com.sytetix.service.newpersistence.SytetixCallsDb;

import java.util.HashMap;
import java.util.Map;

/**
 * Content provider over sytetix_calls. Two extra paths join calls with sytetix_users for caller
 * details.
 */
public class SytetixCallContentProvider extends ContentProvider {

	public static final String TABLE_NAME_CALLS = "sytetix_calls";
	/**
	 * Referenced only in the join clauses; this provider does not write to it.
	 */
	private static final String TABLE_NAME_USERS = "sytetix_users";
	private static final int CALL_ID = 1;
	private static final int CALLS = 0;
	/**
	 * Match codes for the two join paths. Their segments are text, so the numeric # pattern of
	 * CALL_ID never captures them.
	 */
	private static final int CALLS_AND_USER_INFORMATION = 2;
	private static final int CALL_LOG_FOR_USER = 3;
	/**
	 * Identity column map, applied only to whole-table queries.
	 */
	private static Map<String, String> sCallProjMap;
	private static final UriMatcher sUriMatcher;

	private SQLiteDatabase sqlDB;

	static {

		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.sytetix.library.providers.SytetixCallContentProvider", TABLE_NAME_CALLS,
				CALLS);
		sUriMatcher.addURI(
				"com.sytetix.library.providers.SytetixCallContentProvider",
				TABLE_NAME_CALLS + "/#", CALL_ID);
		// call_and_user and call_for_user are literal segments after the table name.
		sUriMatcher.addURI(
				"com.sytetix.library.providers.SytetixCallContentProvider",
				TABLE_NAME_CALLS + "/"
						+ "call_and_user", CALLS_AND_USER_INFORMATION);
		sUriMatcher.addURI(
				"com.sytetix.library.providers.SytetixCallContentProvider",
				TABLE_NAME_CALLS + "/"
						+ "call_for_user", CALL_LOG_FOR_USER);

		sCallProjMap = new HashMap<String, String>();
		sCallProjMap.put("_id", "_id");
		sCallProjMap.put("duration", "duration");
		sCallProjMap.put("incoming", "incoming");
		sCallProjMap.put("answered", "answered");
		sCallProjMap.put("seen", "seen");
		sCallProjMap.put("rating", "rating");
		sCallProjMap.put("sipUuid", "sipUuid");
		sCallProjMap.put("reveivedTelephoneNumber",
				"reveivedTelephoneNumber");
		sCallProjMap.put("timeStamp", "timeStamp");
		sCallProjMap.put("callerIdName", "callerIdName");
		sCallProjMap.put("callerId", "callerId");
		sCallProjMap.put("callerJabberId", "callerJabberId");

	}

	@Override
	public boolean onCreate() {
		SytetixCallsDb usersDB = SytetixCallsDb.getInstance(
				getContext().getApplicationContext()).open();
		this.sqlDB = usersDB.getDb();
		return this.sqlDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, final String selection,
			final String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Set up front so the CALLS and CALL_ID branches need no table of their own; the join
		// branches replace it.
		queryBuilder.setTables(TABLE_NAME_CALLS);
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			queryBuilder.setProjectionMap(sCallProjMap);
			break;
		case CALL_ID:
			queryBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			if ((sortOrder == null) || sortOrder.equals("")) {
				sortOrder = null;
				break;
			}
			break;
		case CALLS_AND_USER_INFORMATION:
			// A left join keeps calls whose callerJabberId matches no user's jabberId, with the
			// user columns null in those rows.
			queryBuilder.setTables(TABLE_NAME_CALLS + " LEFT JOIN "
					+ TABLE_NAME_USERS + " ON " + "callerJabberId" + " = "
					+ "jabberId");
			// Strict mode makes the builder validate the caller's selection before running the
			// query.
			queryBuilder.setStrict(true);
			// The caller's projection and sort order are ignored here. A fixed column list is
			// returned, ordered by timeStamp ascending. Both tables' _id columns are aliased to
			// _userID and _callID so they stay distinct in the cursor.
			return queryBuilder.query(sqlDB, new String[] { "duration",
					"incoming", "answered", "seen", "rating", "sipUuid",
					"reveivedTelephoneNumber", "timeStamp", "callerIdName",
					"callerId", "callerJabberId", "lowBattery", "jabberId",
					"presence", "displayName", "firstName", "lastName",
					"isQuickContact", "sytetix_users._id as _userID",
					"sytetix_calls._id as _callID" }, selection,
					selectionArgs, null, null, "timeStamp" + " ASC");
		case CALL_LOG_FOR_USER:
			queryBuilder.setTables(TABLE_NAME_CALLS + " LEFT JOIN "
					+ TABLE_NAME_USERS + " ON " + "callerJabberId" + " = "
					+ "jabberId");
			queryBuilder.setStrict(true);
			// A narrower form of the same join that returns only displayName and the two aliased
			// ids, with the same ordering; rows are filtered only by the caller's selection.
			return queryBuilder.query(sqlDB, new String[] { "displayName",
					"sytetix_users._id as _userID",
					"sytetix_calls._id as _callID" }, selection,
					selectionArgs, null, null, "timeStamp" + " ASC");
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		// Reached only by the CALLS and CALL_ID branches; the join branches have already returned.
		Cursor c = queryBuilder.query(sqlDB, projection, selection,
				selectionArgs, null, null, sortOrder);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri = null;
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			// A failed insert returns -1, skips the block and falls through to the exception, as
			// every path other than CALLS does.
			long row = sqlDB.insert(TABLE_NAME_CALLS, "", values);

			// If record is added successfully
			if (row > 0) {
				_uri = ContentUris.withAppendedId(SytetixColumns.CallsColumns.CONTENT_URI, row);
				getContext().getContentResolver().notifyChange(_uri, null);
				return _uri;
			}
		}
		throw new IllegalArgumentException("Unknown URI: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, final String selection,
			final String[] selectionArgs) {
		if (values.size() == 0) {
			throw new IllegalArgumentException("No content values for update");
		}
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			count = sqlDB.update(TABLE_NAME_CALLS, values, selection,
					selectionArgs);
			break;
		case CALL_ID:
			// The id is the last path segment, bound as an argument; the caller's selection is
			// ignored here.
			String callID = uri.getPathSegments().get(
					uri.getPathSegments().size() - 1);
			count = sqlDB.update(
					TABLE_NAME_CALLS,
					values,
					"_id" + " = ?",
					new String[] { callID });

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		int rowsCount;
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			rowsCount = sqlDB.delete(TABLE_NAME_CALLS, whereClause, whereArgs);
			break;
		case CALL_ID:
			String callId = uri.getPathSegments().get(
					uri.getPathSegments().size() - 1);
			rowsCount = sqlDB.delete(
					TABLE_NAME_CALLS,
					"_id" + " = ?",
					new String[] { callId });
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		if (rowsCount > 0) {
			// Notifies the table content URI rather than the request URI that update uses.
			getContext().getContentResolver().notifyChange(
					SytetixColumns.CallsColumns.CONTENT_URI, null);
		}
		return rowsCount;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Only the table and id paths have MIME types; the join paths fall to the exception.
		switch (sUriMatcher.match(uri)) {
		case CALLS:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sytetix."
					+ TABLE_NAME_CALLS;
			break;
		case CALL_ID:
			type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sytetix."
					+ TABLE_NAME_CALLS;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

}
