/*
 * Keeps chat messages in the sytetix_users_messages table, where each message is addressed by its
 * uuid string, through one process-wide instance on the shared "SytetixService" helper. add
 * inserts a full row. The update methods each rewrite a few columns of the rows matched by uuid,
 * or by communicator in updateReadState. updateEncryptedData writes and then reads back through
 * getMessages. Every read returns a cursor wrapped in AsyncCursorWrapper.
 */
package com.sytetix.service.newpersistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.providers.columns.SytetixColumns;

import java.util.Date;

public class SytetixMessagesDb extends CoreDb<SytetixMessagesDb> implements SytetixColumns.UserMessageColumns {

	private static SytetixMessagesDb sInstance;

	protected SytetixMessagesDb(final Context context) {
		super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(context));
	}

	public static SytetixMessagesDb getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (SytetixMessagesDb.class) {
				if (sInstance == null) {
					Context myContext = context.getApplicationContext() != null ? context.getApplicationContext()
						: context;
					sInstance = new SytetixMessagesDb(myContext);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Both getMessageTimeStamp and getReadTimeStamp must be non-null, because each is stored as
	 * epoch milliseconds. The cipherText column is not written here; only updateEncryptedData sets
	 * it.
	 */
	public long add(final SytetixMessage message) {
		final ContentValues values = new ContentValues();

		values.put("uuid", message.getUuid());
		values.put("chatThreadId", message.getChatThreadId());
		values.put("outbound", message.getOutbound());
		values.put("priority", message.getPriority());
		values.put("delayed", message.getDelayed());
		values.put("read", message.getRead());
		values.put("receiptRequest", message.getReceiptRequest());
		values.put("receiptClient", message.getReceiptClient());
		values.put("receiptServer", message.getReceiptServer());
		values.put("timestamp", message.getMessageTimeStamp().getTime());
		values.put("communicator", message.getCommunicator());
		values.put("sender", message.getSender());
		values.put("readtimestamp", message.getReadTimeStamp().getTime());
		values.put("encryptionState", message.getEncryptionState());

		return db.insert("sytetix_users_messages", null, values);
	}

	/**
	 * The array named project is the argument list for the placeholders in where.
	 */
	public Cursor getMessages(final String[] columns, final String where, final String[] project) {
		return new AsyncCursorWrapper("getMessages", this, db.query("sytetix_users_messages", columns, where, project, null, null, null));
	}

	public long removeAllMessages() {
		return db.delete("sytetix_users_messages", null, null);
	}

	/**
	 * The value named groupBy goes into the last, ordering slot of the query, after null grouping
	 * and having, so it sorts the rows rather than grouping them.
	 */
	public Cursor getMessagesByOrder(final String[] columns, final String where, final String[] project,
		final String groupBy) {
		return new AsyncCursorWrapper("getMessagesByOrder", this, db.query("sytetix_users_messages", columns, where, project, null, null, groupBy));
	}

	/**
	 * A non-null messageId wins and touches one uuid. Otherwise every message with that
	 * communicator is updated. If both are null, String.valueOf turns jabberId into the text
	 * "null", which is then matched. readDate must be non-null.
	 */
	public boolean updateReadState(final int readState, final Date readDate, final String messageId,
		final String jabberId) {

		final ContentValues values = new ContentValues();
		values.put("read", readState);
		values.put("readtimestamp", readDate.getTime());

		String whereClause;
		String whereValue[];

		if (messageId != null) {
			whereClause = "uuid = ? ";
			whereValue = new String[] { String.valueOf(messageId) };
		}
		else {
			whereClause = "communicator = ? ";
			whereValue = new String[] { String.valueOf(jabberId) };
		}

		return db.update("sytetix_users_messages", values, whereClause, whereValue) > 0;
	}

	/**
	 * Writes the read time and outbound state together in one update.
	 */
	public boolean updateReadTimeStampAndOutbound(final Date readTimeStamp, final int state, final String uuid) {
		final ContentValues values = new ContentValues();

		values.put("readtimestamp", readTimeStamp.getTime());
		values.put("outbound", state);
		final String whereClause = "uuid = ?";
		final String[] whereArgs = new String[] { uuid };

		return db.update("sytetix_users_messages", values, whereClause, whereArgs) > 0;
	}

	public boolean updateReadTimeStamp(final Date readTimeStamp, final String uuid) {
		final ContentValues values = new ContentValues();

		values.put("readtimestamp", readTimeStamp.getTime());
		final String whereClause = "uuid = ?";
		final String[] whereArgs = new String[] { uuid };
		return db.update("sytetix_users_messages", values, whereClause, whereArgs) > 0;
	}

	public boolean updateOutbound(final int state, final String uuid) {
		final ContentValues values = new ContentValues();

		values.put("outbound", state);
		final String whereClause = "uuid = ?";
		final String[] whereArgs = new String[] { uuid };

		return db.update("sytetix_users_messages", values, whereClause, whereArgs) > 0;
	}

	/**
	 * The update count is ignored. The returned cursor re-reads the same uuid with the requested
	 * columns and is empty when no row matched.
	 */
	public Cursor updateEncryptedData(String cipherText,
			int encryptionState,
			String uuid,
			String[] columns) {
		final ContentValues values = new ContentValues();
		values.put("cipherText", cipherText);
		values.put("encryptionState", encryptionState);

		final String whereClause = "uuid = ?";
		final String[] whereArgs = new String[] { String.valueOf(uuid) };

		db.update("sytetix_users_messages", values, whereClause, whereArgs);

		return getMessages(columns, whereClause, whereArgs);
	}

	/**
	 * Projects only _id and uuid, which is enough to map a uuid to its row id.
	 */
	public Cursor getMessageId(final String uuid) {
		final String whereClause = "uuid = ? ";
		final String[] whereArgs = new String[] { uuid };
		return new AsyncCursorWrapper("getMessageId", this, db.query("sytetix_users_messages", new String[] {
			"_id", "uuid" },
			whereClause, whereArgs, null, null,
			null));
	}

	public Cursor getMessage(final String uuid) {
		final String whereClause = "uuid = ? ";
		final String[] whereArgs = new String[] { uuid };

		return new AsyncCursorWrapper("getMessage", this, db.query("sytetix_users_messages", null, whereClause, whereArgs, null, null, null));
	}
}
