/*
 * Reference-counts one shared SQLiteDatabase: the handle, the open counter and the lock are
 * static, so every CoreDb instance and subclass sees the same state. open() creates the handle on
 * first use and increments the count, and close() decrements it and closes the helper when it
 * reaches zero. Subclass queries and runInTransaction use the static handle, so callers must
 * open() first.
 */
package com.sytetix.service.newpersistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sytetix.library.logging.Logger;

/**
 * Core database class for opening and closing for thread safety/shared access
 */
public class CoreDb<E extends CoreDb<?>> {
	private static final String SOURCE = CoreDb.class.getSimpleName();
	protected final SQLiteOpenHelper helper;
	/**
	 * Shared across every subclass and instance; null means no handle is open.
	 */
	protected static SQLiteDatabase db;
	protected final String dbName;
	/**
	 * Number of outstanding open() calls; two opens give 2, the first close leaves 1 and keeps the
	 * handle, and the second reaches 0 and closes it.
	 */
	protected static int openCount;
	static final Object lock = new Object();

	protected CoreDb(final String dbName, final SQLiteOpenHelper helper) {
		this.dbName = dbName;
		this.helper = helper;
	}

	public void close() {
		synchronized (lock) {
			// A count already at 0 goes to -1 here and is reset, so an extra close never leaves a
			// negative count.
			if (--openCount <= 0) {
				openCount = 0;
				try {
					helper.close();
				}
				catch (final Exception e) {
					Logger.exception(SOURCE, e);
				}
				db = null;
			}
		}
	}

	public E open() {
		synchronized (lock) {
			if (db == null) {
				db = helper.getWritableDatabase();
				// Reset because a freshly opened handle has no holders yet.
				openCount = 0;
			}
			openCount++;
		}
		// Unchecked cast to the subclass type, so a call like getInstance(ctx).open() returns the
		// concrete class.
		return (E) this;
	}

	public boolean isOpen() {
		return db != null;
	}

	public void delete(final Context c) {
		synchronized (lock) {
			if (isOpen()) {
				// Zeroing the count first makes the close below drop to -1, reset to 0 and close
				// the helper regardless of other holders; the nested close re-enters the same
				// lock.
				openCount = 0;
				close();
			}
			c.deleteDatabase(dbName);
		}
	}

	public interface Callback<T> {
		public T run();
	}

	/**
	 * The handle must already be open; if the callback throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls the work back.
	 */
	public <T> T runInTransaction(final Callback<T> transaction) {
		db.beginTransaction();
		try {
			final T ret = transaction.run();
			db.setTransactionSuccessful();
			return ret;
		}
		finally {
			db.endTransaction();
		}

	}

	public SQLiteDatabase getDb() {
		return db;
	}
}
