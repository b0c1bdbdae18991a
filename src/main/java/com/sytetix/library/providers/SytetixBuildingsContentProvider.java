/*
 * Exposes the sytetix_buildings table through the ContentProvider interface, backed by the
 * building-unit database that onCreate opens into sqlDB. Every operation matches its URI against
 * the shared static UriMatcher and throws IllegalArgumentException for paths it does not know.
 * bulkInsert and applyBatch each wrap their work in one SQLite transaction on the same handle.
 * applyBatch's operations call back into this provider's own insert, update and delete, so they
 * join that transaction. Only update sends a change notification; insert, bulkInsert and delete do
 * not.
 */
package com.sytetix.library.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.SytetixBuildingUnitDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Content provider over the sytetix_buildings table. It supports whole-table and single-row URIs,
 * bulk inserts and transactional batches.
 */
public class SytetixBuildingsContentProvider extends ContentProvider {

	public static final String TABLE_NAME_BUILDING = "sytetix_buildings";
	/**
	 * Log tag passed to Logger when a batch fails.
	 */
	private static final String SOURCE = SytetixBuildingsContentProvider.class
			.getSimpleName();
	private static final int BUILDING_UNIT = 0;
	private static final int BUILDING_UNIT_ID = 1;
	/**
	 * Identity column map, installed only for whole-table queries.
	 */
	private static Map<String, String> sUserProjMap;

	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI("com.sytetix.library.providers.SytetixBuildingsContentProvider", TABLE_NAME_BUILDING,
				BUILDING_UNIT);
		sUriMatcher.addURI("com.sytetix.library.providers.SytetixBuildingsContentProvider", TABLE_NAME_BUILDING + "/#",
				BUILDING_UNIT_ID);

		sUserProjMap = new HashMap<String, String>();
		sUserProjMap.put("_id", "_id");
		sUserProjMap.put("buildingName", "buildingName");
		sUserProjMap.put("unitName", "unitName");
		sUserProjMap.put("type", "type");
		sUserProjMap.put("uri", "uri");
		sUserProjMap.put("etag", "etag");
	}

	/**
	 * Assigned in onCreate and used by every method; null if the database did not open.
	 */
	private SQLiteDatabase sqlDB;

	@Override
	public boolean onCreate() {
		SytetixBuildingUnitDb building = SytetixBuildingUnitDb.getInstance(
				getContext().getApplicationContext()).open();
		this.sqlDB = building.getDb();
		return this.sqlDB != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NAME_BUILDING);
		switch (sUriMatcher.match(uri)) {
		case BUILDING_UNIT:
			queryBuilder.setTables(TABLE_NAME_BUILDING);
			queryBuilder.setProjectionMap(sUserProjMap);
			break;
		case BUILDING_UNIT_ID:
			// The second path segment is the id, so sytetix_buildings/7 adds _id=7. The caller's
			// selection is then ANDed with it.
			queryBuilder.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			// An empty sort order becomes null; any other value is passed through.
			if ((sortOrder == null) || sortOrder.equals("")) {
				sortOrder = null;
				break;
			}
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		Cursor c = queryBuilder.query(sqlDB, projection, selection,
				selectionArgs, null, null, sortOrder);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri _uri = null;
		switch (sUriMatcher.match(uri)) {
		case BUILDING_UNIT:
			// A failed insert returns -1, skips the block and falls through to the exception, the
			// same outcome as a single-row or unknown URI.
			long row = sqlDB.insert(TABLE_NAME_BUILDING, "", values);
			if (row > 0) {
				_uri = ContentUris.withAppendedId(SytetixColumns.BuildingsUnitColumns.CONTENT_URI, row);
				return _uri;
			}
		}
		throw new IllegalArgumentException("Unknown URI: " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] allValuesList) {
		switch (sUriMatcher.match(uri)) {
		case BUILDING_UNIT:
			// to get the number of rows affected
			int rowsAdded = 0;
			// All rows are inserted inside one transaction, so they commit or roll back together.
			sqlDB.beginTransaction();
			try {
				for (ContentValues initialValues : allValuesList) {
					long rowId = sqlDB.insert(TABLE_NAME_BUILDING, null,
							initialValues);
					// SQLiteDatabase.insert returns -1 rather than throwing on a failed row, so
					// failures are only left out of the count. For example, three values with one
					// rejected return 2, and the other two still commit.
					if (rowId > 0) {
						rowsAdded++;

					}
				}

				// This is skipped if an exception escapes the loop; endTransaction in finally then
				// rolls back every row inserted so far.
				sqlDB.setTransactionSuccessful();
			} finally {
				sqlDB.endTransaction();
			}
			return rowsAdded;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

	}

	@Override
	public int update(Uri uri, ContentValues values, final String selection,
			final String[] selectionArgs) {
		if (values.size() == 0) {
			throw new IllegalArgumentException("No content values for update");
		}

		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case BUILDING_UNIT:
			count = sqlDB.update(TABLE_NAME_BUILDING, values, selection,
					selectionArgs);
			break;
		case BUILDING_UNIT_ID:
			// The id is the last path segment, bound as an argument; the caller's selection is
			// ignored here.
			String buildingId = uri.getPathSegments().get(
					uri.getPathSegments().size() - 1);
			count = sqlDB.update(TABLE_NAME_BUILDING, values, "_id" + " = ?",
					new String[] { buildingId });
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
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// One result slot per operation, filled in order, so later operations can read earlier
		// results as back-references.
		ContentProviderResult[] result = new ContentProviderResult[operations
				.size()];
		int i = 0;
		sqlDB.beginTransaction();
		try {
			for (ContentProviderOperation operation : operations) {

				// The array index is evaluated before ++i, so operation k writes result[k] and
				// receives k+1 as the back-reference count.
				result[i] = operation.apply(this, result, ++i);
			}
			sqlDB.setTransactionSuccessful();

		} catch (OperationApplicationException ex) {
			Logger.exception(SOURCE, ex);
			throw ex;
		} finally {
			sqlDB.endTransaction();
		}
		return result;
	}

	@Override
	public int delete(Uri uri, final String whereClause,
			final String[] whereArgs) {
		int rowsCount;
		switch (sUriMatcher.match(uri)) {
		case BUILDING_UNIT:
			// A null whereClause removes every row.
			rowsCount = sqlDB.delete(TABLE_NAME_BUILDING, whereClause,
					whereArgs);
			break;
		case BUILDING_UNIT_ID:
			String userId = uri.getPathSegments().get(
					uri.getPathSegments().size() - 1);
			rowsCount = sqlDB.delete(TABLE_NAME_BUILDING, "_id" + " = ?",
					new String[] { userId });
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return rowsCount;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (sUriMatcher.match(uri)) {
		case BUILDING_UNIT:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sytetix."
					+ TABLE_NAME_BUILDING;
			break;
		case BUILDING_UNIT_ID:
			type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sytetix."
					+ TABLE_NAME_BUILDING;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

}
