/*
 * Exposes the user tables of the database held by SytetixUsersDb as a content provider. A static
 * UriMatcher turns each incoming URI into one of five codes, and every CRUD method switches on
 * that code to pick a table, a projection map or a fixed SQL statement. All methods share the one
 * SQLiteDatabase handle that onCreate stores, so nothing works before onCreate has succeeded.
 * Writes that change rows send a change notification. applyBatch and bulkInsert each wrap their
 * work in a single transaction, so a batch commits or rolls back as a whole.
 */
package com.sytetix.library.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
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
import com.sytetix.service.newpersistence.SytetixUsersDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SytetixContentProvider extends ContentProvider {
    private static final String SOURCE=SytetixContentProvider.class.getSimpleName();
    public static final String TABLE_NAME_USERS = "sytetix_users";
    public static final String TABLE_NAME_CALLS = "sytetix_calls";
    public static final String TABLE_NAME_CAPABILITIES = "sytetix_users_capabilities";
    public static final String TABLE_NAME_MESSAGES = "sytetix_users_messages";

    /**
     * Match codes returned by sUriMatcher; every switch below branches on them, and a URI that
     * matches none yields UriMatcher.NO_MATCH and reaches the default or final exception.
     */
    private static final int USERS = 0;
    private static final int USER_ID = 1;
    private static final int DISTINCT_UNIT = 2;
    private static final int USER_DETAIL = 3;
    private static final int USER_CAPABLITIES=4;

    /**
     * Every pattern uses the same authority string, so a URI with another authority never matches.
     * The "/#" pattern accepts only numeric segments, which keeps "distinctUnit" and "userDetail"
     * on their own codes instead of USER_ID.
     */
    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixContentProvider", TABLE_NAME_USERS, USERS);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixContentProvider", TABLE_NAME_USERS + "/#", USER_ID);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixContentProvider", TABLE_NAME_USERS + "/distinctUnit", DISTINCT_UNIT);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixContentProvider", TABLE_NAME_USERS + "/userDetail", USER_DETAIL);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixContentProvider", TABLE_NAME_CAPABILITIES, USER_CAPABLITIES);
    }

    /**
     * Set once by onCreate and used by every other method; it is null if the database could not be
     * opened.
     */
    private SQLiteDatabase sqlDB;
    /**
     * Projection maps for SQLiteQueryBuilder: each key is a column name a caller may request and
     * each value is the expression placed in the SELECT, so requesting a name missing from the
     * active map makes the query throw.
     */
    private static Map<String, String> sUserProjMap;
    private static Map<String, String> sUserDetailProjMap;

    static {
        sUserProjMap = new HashMap<String, String>();
        sUserProjMap.put("_id", "_id");
        sUserProjMap.put("jabberId", "jabberId");
        sUserProjMap.put("firstName", "firstName");
        sUserProjMap.put("lastName", "lastName");
        sUserProjMap.put("nickname", "nickname");
        sUserProjMap.put("displayName", "displayName");
        sUserProjMap.put("title", "title");
        sUserProjMap.put("unit", "unit");
        sUserProjMap.put("volateGroup", "volateGroup");
        sUserProjMap.put("telephoneNumber", "telephoneNumber");
        sUserProjMap.put("imageName", "imageName");
        sUserProjMap.put("xmppAvailable", "xmppAvailable");
        sUserProjMap.put("presence", "presence");
        sUserProjMap.put("lowBattery", "lowBattery");
        sUserProjMap.put("pendingMessages", "pendingMessages");
        sUserProjMap.put("capabilitiesHash", "capabilitiesHash");
        sUserProjMap.put("isFavorite", "isFavorite");
        sUserProjMap.put("isQuickContact", "isQuickContact");
        sUserProjMap.put("building", "building");
        sUserProjMap.put("subscribed", "subscribed");
        sUserProjMap.put("isSearchResult", "isSearchResult");
        sUserProjMap.put("status", "status");
        sUserProjMap.put("onCall", "onCall");
        // The detail map serves the users-capabilities join: _id and capsHash are qualified with a
        // table name so the join resolves each to one table, and the capability columns follow the
        // user columns.
        sUserDetailProjMap = new HashMap<String, String>();
        sUserDetailProjMap.put("_id", TABLE_NAME_USERS + "." + "_id" + " as " + "_id" + " ");
        sUserDetailProjMap.put("jabberId", "jabberId");
        sUserDetailProjMap.put("firstName", "firstName");
        sUserDetailProjMap.put("lastName", "lastName");
        sUserDetailProjMap.put("nickname", "nickname");
        sUserDetailProjMap.put("displayName", "displayName");
        sUserDetailProjMap.put("title", "title");
        sUserDetailProjMap.put("unit", "unit");
        sUserDetailProjMap.put("volateGroup", "volateGroup");
        sUserDetailProjMap.put("telephoneNumber", "telephoneNumber");
        sUserDetailProjMap.put("imageName", "imageName");
        sUserDetailProjMap.put("xmppAvailable", "xmppAvailable");
        sUserDetailProjMap.put("presence", "presence");
        sUserDetailProjMap.put("lowBattery", "lowBattery");
        sUserDetailProjMap.put("pendingMessages", "pendingMessages");
        sUserDetailProjMap.put("capabilitiesHash", "capabilitiesHash");
        sUserDetailProjMap.put("isFavorite", "isFavorite");
        sUserDetailProjMap.put("isQuickContact", "isQuickContact");
        sUserDetailProjMap.put("building", "building");
        sUserDetailProjMap.put("subscribed", "subscribed");
        sUserDetailProjMap.put("isSearchResult", "isSearchResult");
        sUserDetailProjMap.put("status", "status");
        sUserDetailProjMap.put("onCall", "onCall");

        sUserDetailProjMap.put("capabilities", "capabilities");
        sUserDetailProjMap.put("capsHash", TABLE_NAME_CAPABILITIES+"."+"capsHash");
        sUserDetailProjMap.put("capsStr", "capsStr");
        sUserDetailProjMap.put("client", "client");
        sUserDetailProjMap.put("supportChatStates", "supportChatStates");
        sUserDetailProjMap.put("supportReceipts", "supportReceipts");
        sUserDetailProjMap.put("voip", "voip");

    }

    @Override
    public boolean onCreate() {
        // Opens the shared SytetixUsersDb instance with the application context and keeps its
        // database; returning false when getDb yields null reports that the provider failed to
        // start.
        SytetixUsersDb usersDB = SytetixUsersDb.getInstance(getContext().getApplicationContext()).open();
        sqlDB = usersDB.getDb();
        return (sqlDB == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Only USERS and USER_DETAIL set a projection map, so for USER_ID the requested columns
        // reach the SELECT as given; DISTINCT_UNIT bypasses the builder entirely.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case USERS:
                qb.setTables(TABLE_NAME_USERS);
                qb.setProjectionMap(sUserProjMap);
                break;
            case USER_ID:
                qb.setTables(TABLE_NAME_USERS);
                // For sytetix_users/42 the path segments are ["sytetix_users", "42"], so index 1
                // is the numeric id the "#" pattern guaranteed; the builder ANDs this clause with
                // the caller's selection.
                qb.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
                // An empty sort string becomes null so the builder emits no ORDER BY.
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = null;
                }
                break;
            case DISTINCT_UNIT:
                // Fixed statement that ignores projection, selection and sortOrder: one row per
                // non-empty unit, with the largest _id in that unit aliased as _id. For example,
                // users 3 and 7 in unit "A" give the row ("A", 7).
                Cursor distinCursor = sqlDB.rawQuery("SELECT unit, MAX(_id) AS _id FROM sytetix_users WHERE unit !='' GROUP BY unit", null);
                return distinCursor;
            case USER_DETAIL:
                // The LEFT JOIN keeps every user even when no capabilities row has capabilities
                // equal to the user's capabilitiesHash; the capability columns are then null.
                qb.setTables(TABLE_NAME_USERS +
                        " LEFT JOIN " +
                        TABLE_NAME_CAPABILITIES + " ON (" + TABLE_NAME_USERS + "." + "capabilitiesHash" + " = " + TABLE_NAME_CAPABILITIES + "." + "capabilities" + ")");
                qb.setProjectionMap(sUserDetailProjMap);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Cursor c = qb.query(sqlDB, projection, selection, selectionArgs,
                null, null, sortOrder);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        Uri _uri;
        switch (sUriMatcher.match(uri)) {
            case USERS:
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so only a
                // positive row id produces a URI and a notification. A failed insert leaves the
                // switch and ends at the exception below.
                rowID = sqlDB.insert(TABLE_NAME_USERS, "", values);

                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(SytetixColumns.UsersColumns.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            case USER_CAPABLITIES:
                rowID = sqlDB.insert(TABLE_NAME_CAPABILITIES, "", values);
                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(SytetixColumns.UserCapabilitiesColumns.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] allValues) {
        int insertCount = 0;

        switch (sUriMatcher.match(uri)) {
            case USERS:
                // All rows go in under one transaction. A row whose insert returns -1 is only left
                // out of the count, so the transaction still commits, while an exception skips
                // setTransactionSuccessful and endTransaction rolls everything back. With five
                // values of which one fails, the result is 4.
                sqlDB.beginTransaction();
                try {
                    for (ContentValues initialValues : allValues) {
                        long rowID = sqlDB.insert(TABLE_NAME_USERS, null, initialValues);
                        if (rowID > 0) {
                            insertCount++;
                        }
                    }
                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
                break;
            case USER_CAPABLITIES:
                sqlDB.beginTransaction();
                try {
                    for (ContentValues initialValues : allValues) {
                        long rowID = sqlDB.insert(TABLE_NAME_CAPABILITIES, null, initialValues);
                        if (rowID > 0) {
                            insertCount++;
                        }
                    }
                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        // A single notification on the calling URI covers the whole batch; an empty array gives 0
        // and no notification.
        if (insertCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.size() == 0) {
            throw new IllegalArgumentException("No content values for update");
        }

        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case USERS:
                count = sqlDB.update(TABLE_NAME_USERS, values, selection, selectionArgs);
                break;
            case USER_ID:
                // The id is the last path segment, bound as a parameter; the caller's selection
                // and selectionArgs are not used in this case.
                String id = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                count = sqlDB.update(TABLE_NAME_USERS, values, "_id" + " = ?", new String[]{id});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Only the URI passed in is notified, and only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Every operation runs inside one transaction on sqlDB, so the insert, update and delete
        // calls that operations make on this provider commit together. Any exception skips
        // setTransactionSuccessful, and endTransaction then rolls back the whole batch.
        ContentProviderResult[] result = new ContentProviderResult[operations.size()];
        int i = 0;
        sqlDB.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                result[i++] = operation.apply(this, result, i);
            }
            sqlDB.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
           // Only OperationApplicationException is logged, and it is rethrown so the caller still
           // sees the failure; other exceptions propagate unlogged.
           Logger.exception(SOURCE,e);
           throw e;
        } finally {
            sqlDB.endTransaction();
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int rowsCount;

        switch (sUriMatcher.match(uri)) {
            case USERS:
                rowsCount = sqlDB.delete(TABLE_NAME_USERS, whereClause, whereArgs);
                break;
            case USER_ID:
                // Deletes by id the same way update does, ignoring whereClause and whereArgs.
                String id = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                rowsCount = sqlDB.delete(TABLE_NAME_USERS, "_id" + " = ?", new String[]{id});
                break;
            case USER_CAPABLITIES:
                rowsCount = sqlDB.delete(TABLE_NAME_CAPABILITIES, whereClause, whereArgs);

                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        if (rowsCount > 0) {
            // The notification always goes to the users content URI, even when the removed rows
            // came from the capabilities table.
            getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
        }
        return rowsCount;
    }

    @Override
    public String getType(Uri uri) {
        // Only USERS and USER_ID have a MIME type; all other codes throw, so the empty initial
        // value is never returned.
        String contentType = "";
        switch (sUriMatcher.match(uri)) {
            case USERS:
                contentType = "vnd.android.cursor.dir/vnd.sytetix.sytetix_users";
                break;
            case USER_ID:
                contentType = "vnd.android.cursor.item/vnd.sytetix.sytetix_users";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return contentType;
    }
}
