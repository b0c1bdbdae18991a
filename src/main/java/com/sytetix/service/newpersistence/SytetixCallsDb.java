/*
 * Stores call-log entries in the sytetix_calls table, where a call is found by its SIP UUID,
 * through one process-wide instance on the shared "SytetixService" helper. add works as an upsert:
 * it first looks the UUID up, then inserts or updates. The other writers change single columns of
 * matching rows. Reads hand back cursors wrapped in AsyncCursorWrapper.
 */
package com.sytetix.service.newpersistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixCall;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;

public class SytetixCallsDb extends CoreDb<SytetixCallsDb> implements SytetixColumns.CallsColumns {

	/**
	 * Tag passed to Logger for this class's messages.
	 */
	private static final String SOURCE = SytetixCallsDb.class.getSimpleName();

	private static SytetixCallsDb sInstance;

	protected SytetixCallsDb(final Context context) {
		super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(context));
	}

	public static SytetixCallsDb getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (SytetixCallsDb.class) {
				if (sInstance == null) {
					Context myContext = context.getApplicationContext() != null ? context.getApplicationContext()
						: context;
					sInstance = new SytetixCallsDb(myContext);
				}
			}
		}
		return sInstance;
	}

	public long removeAllCalls() {
		return db.delete("sytetix_calls", null, null);
	}

	public Cursor getCall(final String sipUUID) {
		final String whereClause = "sipUuid = ? ";
		final String[] whereArgs = new String[] { sipUUID };

		return new AsyncCursorWrapper("getCall", this, db.query("sytetix_calls", null, whereClause, whereArgs, null, null, null));
	}

	/**
	 * Projection, selection, arguments and sort order go unchanged into the query, so the caller
	 * controls the whole filter.
	 */
	public Cursor getCallsByOrder(final String[] projection, final String selection, final String[] selectionArgs,
		final String order) {
		return new AsyncCursorWrapper("getCallsByOrder", this, db.query("sytetix_calls", projection, selection, selectionArgs, null, null, order));
	}

	/**
	 * Returns different things on each path: the insert result for a new UUID, or the number of
	 * rows updated for a known one. For example, it returns 1 when a single stored row is
	 * replaced. The finally block closes the lookup cursor either way.
	 */
	public long add(final SytetixCall calllog) {
		long newCallId;
		Cursor cursor = null;
		try {
			cursor = db.query("sytetix_calls", null, "sipUuid=?",
				new String[] { calllog.getSipUUID() }, null, null, null);
			final ContentValues values = new ContentValues();

			values.put("duration", calllog.getDuration());
			values.put("incoming", calllog.getIncoming());
			values.put("answered", calllog.getAnswered());
			values.put("seen", calllog.getSeen());
			values.put("rating", calllog.getRating());
			values.put("sipUuid", calllog.getSipUUID());
			values.put("reveivedTelephoneNumber", calllog.getTelephoneNumber());
			// getTimeStamp must not be null. The time is stored as epoch milliseconds.
			values.put("timeStamp", calllog.getTimeStamp().getTime());
			values.put("callerIdName", calllog.getCallerIDName());
			values.put("callerId", calllog.getCaller());
			values.put("callerJabberId", calllog.getCallerJabberId());

			// No row for this UUID yet, so a new one is inserted.
			if (!cursor.moveToFirst()) {
				newCallId = db.insert("sytetix_calls", null, values);
			}
			else {
				newCallId = db.update("sytetix_calls", values, "sipUuid=?",
					new String[] { calllog.getSipUUID() });
			}
		}
		finally {
			DbUtilHelper.closeCursor(cursor);
		}
		return newCallId;

	}

	/**
	 * Fills in the jabber id only on calls from this number whose id is NULL or the empty string,
	 * so calls that already have an id keep it.
	 */
	public boolean updateCaller(final String telephone, final String jabberId) {
		final ContentValues values = new ContentValues();
		values.put("callerJabberId", jabberId);

		final String whereClause = "reveivedTelephoneNumber = ? AND (callerJabberId IS NULL OR "
			+ "callerJabberId  == ? ) ";
		final String[] whereArgs = new String[] { telephone, "" };

		return db.update("sytetix_calls", values, whereClause, whereArgs) > 0;
	}

	public boolean setCallAsSeen(final String sipUUID) {
		final ContentValues values = new ContentValues();
		// This is the same seen value that setCallRejected writes.
		values.put("seen", 0);

		final String whereClause = "sipUuid = ? ";
		final String[] whereArgs = new String[] { sipUUID };

		Logger.debug(SOURCE, "Set call " + sipUUID + " as seen");

		return db.update("sytetix_calls", values, whereClause, whereArgs) > 0;
	}

	/**
	 * Writes 1 to answered and 0 to seen on the matching call, and logs at error level.
	 */
	public boolean setCallRejected(final String sipUUID) {
		final ContentValues values = new ContentValues();
		values.put("answered", 1);
		values.put("seen", 0);

		final String whereClause = "sipUuid = ? ";
		final String[] whereArgs = new String[] { sipUUID };

		Logger.error(SOURCE, "Set call " + sipUUID + " rejected");

		return db.update("sytetix_calls", values, whereClause, whereArgs) > 0;
	}

}
