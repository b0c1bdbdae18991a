/*
 * Null-tolerant close helpers, so a finally block can release whatever an interrupted try managed
 * to open without checking each one itself.
 */
package com.sytetix.service.newpersistence;

import android.database.Cursor;

/**
 * Closing helpers for finally blocks, where the cursor or database may never have been opened.
 */
public final class DbUtilHelper {

	private DbUtilHelper() {
	}

	/**
	 * Closes the cursor; a null or closed cursor is left alone.
	 */
	public static void closeCursor(Cursor cursor) {
		// The isClosed check keeps a second close from reaching an already closed cursor.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Releases the reference a successful open() took; null, when open() was never reached or
	 * failed, is left alone.
	 */
	public static void closeDb(CoreDb<?> db) {
		if (db != null) {
			db.close();
		}
	}
}
