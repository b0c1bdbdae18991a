/*
 * Serves chat messages and message drafts from the database held by SytetixMessagesDb as a content
 * provider. A static UriMatcher maps each URI to a code. query answers most codes with hand-built
 * SQL over the messages table, one of them joined to the users table. insert and update reach the
 * messages and draft tables, while delete reaches messages only. Every method shares the
 * SQLiteDatabase handle stored by onCreate, and row changes send a change notification to
 * observers.
 */
package com.sytetix.library.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.SytetixMessagesDb;

import java.util.HashMap;
import java.util.Map;

public class SytetixMessageContentProvider extends ContentProvider {
    /**
     * TABLE_NAME_USERS is used only for the join in the MESSAGES query, so that statement needs a
     * sytetix_users table reachable through the messages database.
     */
    public static final String TABLE_NAME_MESSAGES = "sytetix_users_messages";
    private static final String TABLE_NAME_USERS = "sytetix_users";

    /**
     * Match codes for sUriMatcher. PRESENCE_FOR_ID is registered, but no method has a case for it,
     * so a presence URI reaches each default branch and throws.
     */
    private static final int MESSAGES = 0;
    private static final int MESSAGE_ID = 1;
    private static final int PRESENCE_FOR_ID = 2;
    private static final int GROUP_MESSAGES = 3;
    private static final int ALL_MESSAGES = 4;
    private static final int UNREAD_MESSAGE_COUNTER =5;
    private static final int NOT_DELIVERED_MESSAGE_COUNTER=6;
    private static final int TEXT_FOR_USER =7;
    private static final int MESSAGE_DRAFT =8;

    /**
     * All patterns share one authority. The "/#" pattern accepts digits only, so the named paths
     * such as "all_messages" match their own codes, and the draft table is addressed at the
     * authority root rather than under the messages path.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES, MESSAGES);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/#", MESSAGE_ID);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/group_message", GROUP_MESSAGES);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/all_messages", ALL_MESSAGES);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/presence", PRESENCE_FOR_ID);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/unreadMessageCounter", UNREAD_MESSAGE_COUNTER);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/notDeliveredMessageCounter", NOT_DELIVERED_MESSAGE_COUNTER);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", TABLE_NAME_MESSAGES + "/text_for_user", TEXT_FOR_USER);
        sUriMatcher.addURI("com.sytetix.library.providers.SytetixMessageContentProvider", "sytetix_draft_messages", MESSAGE_DRAFT);
    }

    private SQLiteDatabase  sqlDB;
    /**
     * Column names that a builder query may request, each mapped to itself.
     */
    private static Map<String, String> sMessageProjMap;

    static {
        sMessageProjMap = new HashMap<String, String>();

        sMessageProjMap.put("_id", "_id");
        sMessageProjMap.put("uuid", "uuid");

        sMessageProjMap.put("chatThreadId", "chatThreadId");
        sMessageProjMap.put("outbound", "outbound");
        sMessageProjMap.put("priority", "priority");
        sMessageProjMap.put("delayed", "delayed");
        sMessageProjMap.put("read", "read");
        sMessageProjMap.put("receiptClient", "receiptClient");
        sMessageProjMap.put("receiptRequest", "receiptRequest");
        sMessageProjMap.put("receiptServer", "receiptServer");
        sMessageProjMap.put("cipherText", "cipherText");
        sMessageProjMap.put("timestamp", "timestamp");
        sMessageProjMap.put("communicator", "communicator");
        sMessageProjMap.put("readtimestamp", "readtimestamp");
        sMessageProjMap.put("encryptionState", "encryptionState");
        sMessageProjMap.put("sender", "sender");
        sMessageProjMap.put("buttonLabel", "buttonLabel");
        sMessageProjMap.put("callbackUrl", "callbackUrl");

    }

    @Override
    public boolean onCreate() {
        // Opens the shared SytetixMessagesDb instance and keeps its database, reporting a failed
        // start when the handle is null.
        SytetixMessagesDb messageDB = SytetixMessagesDb.getInstance(getContext().getApplicationContext()).open();
        sqlDB = messageDB.getDb();
        return (sqlDB == null) ? false : true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The messages table is the builder's default, and only the MESSAGE_ID case queries
        // through the builder. The other cases run their own SQL and ignore projection and, except
        // for drafts, sortOrder.
        qb.setTables(TABLE_NAME_MESSAGES);
        Cursor c = null;
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                qb.setTables(TABLE_NAME_MESSAGES);
                qb.setProjectionMap(sMessageProjMap);
                String sortBy = "timestamp";
                String groupBy = "chatThreadId";
                // Builds one row per chat thread. Messages are left joined to users on
                // communicator = jabberId, so user fields such as displayName and presence are
                // null when no jabberId matches. time_stamp is the latest timestamp in the thread
                // and unread_message is the sum of read, so read values 1, 0, 1 give 2.
                StringBuilder rawQueryString = new StringBuilder(
                        "SELECT " +
                                "uuid" +
                                "," +
                                "chatThreadId" +
                                "," +
                                "communicator" +
                                "," +
                                "read" +
                                "," +
                                "lowBattery" +
                                "," +
                                "presence" +
                                "," +
                                "displayName" +
                                "," +
                                "outbound" +
                                "," +
                                "readtimestamp" +
                                "," +
                                "cipherText" +
                                "," +
                                "encryptionState" +
                                "," +
                                TABLE_NAME_MESSAGES+"."+"_id" + " AS _id, " +
                                "MAX(" +
                                "timestamp" +
                                ") AS time_stamp , " +
                                "SUM(" +
                                "read" +
                                ") AS unread_message FROM " +
                                TABLE_NAME_MESSAGES + " LEFT JOIN " + TABLE_NAME_USERS + " ON " + "communicator" + " = " + "jabberId");
                // The caller's selection is wrapped in parentheses and placed before GROUP BY, so
                // it filters messages before grouping, and its placeholders are filled from
                // selectionArgs. Threads come newest first by timestamp.
                rawQueryString
                        .append(selection == null ? "" : " WHERE ("+selection+" )")
                        .append(" GROUP BY ")
                        .append(groupBy)
                        .append(" ORDER BY ")
                        .append(sortBy) //TODO Check different time stamp's format
                        .append(" DESC");
                c = sqlDB.rawQuery(rawQueryString.toString(), selectionArgs);
                break;
            case MESSAGE_ID:
                // Index 1 of the path segments is the numeric id in sytetix_users_messages/42. The
                // builder ANDs it with the caller's selection, and with no projection map the
                // requested columns pass through as given.
                qb.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
                if (sortOrder == null || sortOrder.equals("")) {
                    sortOrder = null;
                }
                c = qb.query(sqlDB, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case GROUP_MESSAGES:
                qb.setTables(TABLE_NAME_MESSAGES);
                qb.setProjectionMap(sMessageProjMap);
                String groupMsgCharId = "communicator";
                // Only rows whose outbound equals 4, one row per communicator. Because MAX is the
                // only aggregate, SQLite takes the bare columns such as cipherText from the row
                // with the latest timestamp in each group. selection and selectionArgs are
                // ignored.
                StringBuilder groupRawQueryString = new StringBuilder("SELECT " +
                        "chatThreadId" + "," +
                        "communicator" + "," +
                        "outbound" + "," +
                        "cipherText"+","+
                        "encryptionState"+","+
                        TABLE_NAME_MESSAGES+"."+"_id" + " AS _id, " +
                        "MAX(" +
                        "timestamp" + ") AS time_stamp FROM " + TABLE_NAME_MESSAGES + " WHERE " + "outbound" + " = " + 4);
                groupRawQueryString.append(" GROUP BY ").append(groupMsgCharId).append(" ORDER BY ").append("timestamp").append(" DESC");
                c = sqlDB.rawQuery(groupRawQueryString.toString(), null);
                break;
            case ALL_MESSAGES:
                qb.setTables(TABLE_NAME_MESSAGES);
                qb.setProjectionMap(sMessageProjMap);
                String allMsgOrderBy="timestamp";
                // Lists individual messages with no grouping or join, filtered by the optional
                // selection and ordered oldest first by timestamp.
                StringBuilder allMessagesRawQueryString = new StringBuilder("SELECT " +
                        "uuid" + "," +
                        "chatThreadId" + "," +
                        "communicator" + "," +
                        "outbound" + "," +
                        "timestamp" + "," +
                        "readtimestamp" + "," +
                        "cipherText" + "," +
                        "encryptionState" + "," +
                        "sender" + "," +
                        "buttonLabel" + "," +
                        "callbackUrl" + "," +
                        TABLE_NAME_MESSAGES+"."+"_id" + " AS _id FROM " + TABLE_NAME_MESSAGES);
                allMessagesRawQueryString.append(selection == null ? "" : " WHERE ("+selection+" )").append(" ORDER BY ").append(allMsgOrderBy).append(" ASC");
                c = sqlDB.rawQuery(allMessagesRawQueryString.toString(), selectionArgs);
                break;
            case UNREAD_MESSAGE_COUNTER:
                // With at least one selection argument, the first is taken as the communicator,
                // and only rows with read equal to 1 for that communicator are counted; further
                // arguments and the selection are ignored. Otherwise every row with read equal to
                // 1 is counted, with 1 bound as a string parameter.
                if (selectionArgs != null && selectionArgs.length > 0)
                    c = sqlDB.rawQuery("SELECT COUNT(*) AS count, "
                            + "communicator"
                            + " FROM "
                            + TABLE_NAME_MESSAGES
                            + " WHERE "
                            + "read"
                            + "=1 AND "
                            + "communicator" + "= ? ", new String[]{selectionArgs[0]});
                else
                    c = sqlDB.rawQuery("SELECT COUNT(*) AS count"
                            + " FROM "
                            + TABLE_NAME_MESSAGES
                            + " WHERE "
                            + "read" + "= ? ", new String[]{String.valueOf(1)});
                break;
            case NOT_DELIVERED_MESSAGE_COUNTER:
                qb.setTables(TABLE_NAME_MESSAGES);
                qb.setProjectionMap(sMessageProjMap);
                // Returns the matching rows themselves, not a count: rows whose outbound is 0 for
                // the communicator bound to the single placeholder, which selectionArgs supplies.
                StringBuilder notDeliveredMessageCounter = new StringBuilder("SELECT " +
                        "communicator" + "," +
                        "outbound" + "," +
                        "cipherText"+","+
                        TABLE_NAME_MESSAGES+"."+"_id" + " AS _id FROM " +
                        TABLE_NAME_MESSAGES +
                        " WHERE " + "outbound" + " = " + 0 +
                        " AND "+"communicator" + " = ? ");
                c = sqlDB.rawQuery(notDeliveredMessageCounter.toString(),selectionArgs);
                break;
            case TEXT_FOR_USER:
                // Returns only the communicator column of the messages that match the optional
                // selection.
                StringBuilder rawQuery = new StringBuilder("SELECT " +
                        "communicator" +
                        " FROM " + TABLE_NAME_MESSAGES);
                rawQuery.append(selection == null ? "" : " WHERE ("+selection+" )");
                c = sqlDB.rawQuery(rawQuery.toString(), selectionArgs);
                break;
            case MESSAGE_DRAFT:
                // The null column list returns every draft column regardless of the caller's
                // projection, while selection, selectionArgs and sortOrder pass through.
                c = sqlDB.query("sytetix_draft_messages", null, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        Uri _uri;
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                // A message insert yields a URI and a notification only for a positive row id; on
                // -1 the switch ends at the exception below.
                rowID = sqlDB.insert(TABLE_NAME_MESSAGES, "", values);

                if (rowID > 0) {
                    _uri = ContentUris.withAppendedId(SytetixColumns.UserMessageColumns.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            case MESSAGE_DRAFT:
                // A draft insert appends whatever id insert returned, -1 included, and sends no
                // change notification.
                rowID = sqlDB.insert("sytetix_draft_messages", null, values);
                _uri = ContentUris.withAppendedId(SytetixColumns.DraftMessageColumns.CONTENT_URI, rowID);
                return _uri;
        }

        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (values.size() == 0) {
            throw new IllegalArgumentException("No content values for update");
        }

        int count = 0;
        switch (sUriMatcher.match(uri)) {

            case MESSAGES:
                count = sqlDB.update(TABLE_NAME_MESSAGES, values, selection,
                        selectionArgs);
                break;
            case MESSAGE_ID:
                // The id is the last path segment, bound as a parameter; selection and
                // selectionArgs are not used here.
                String id = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                count = sqlDB.update(TABLE_NAME_MESSAGES, values, "_id" + " = ?",
                        new String[]{id});
                break;
            case MESSAGE_DRAFT:
                count = sqlDB.update("sytetix_draft_messages", values, selection,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the URI passed in, draft URI included, only when rows changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int rowsCount;
        // Drafts cannot be deleted here: their code reaches the default case and throws.
        switch (sUriMatcher.match(uri)) {
            case MESSAGES:
                rowsCount = sqlDB.delete(TABLE_NAME_MESSAGES, whereClause,
                        whereArgs);
                break;
            case MESSAGE_ID:
                String id = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
                rowsCount = sqlDB.delete(TABLE_NAME_MESSAGES, "_id" + " = ?", new String[]{id});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        if (rowsCount > 0) {
            // The notification always goes to the messages content URI, whichever row was deleted.
            getContext().getContentResolver().notifyChange(SytetixColumns.UserMessageColumns.CONTENT_URI, null);
        }
        return rowsCount;
    }

    @Override
    public String getType(Uri uri) {
        // Only the message list and single-message URIs have a MIME type; drafts and the other
        // query paths throw here.
        String contentType = "";
        switch(sUriMatcher.match(uri)){
            case MESSAGES:
                contentType="vnd.android.cursor.dir/vnd.sytetix.sytetix_users_messages";
                break;
            case MESSAGE_ID:
                contentType="vnd.android.cursor.item/vnd.sytetix.sytetix_users_messages";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: "+uri);
        }
        return contentType;
    }
}
