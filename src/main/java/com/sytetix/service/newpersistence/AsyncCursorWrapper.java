/*
 * Wraps a query cursor so that closing it returns at once, while the real cursor close and the
 * database release run later in a background AsyncTask. The constructor takes an extra open count
 * on the CoreDb and runs the query immediately. close() posts to the main looper, which starts the
 * task that closes the wrapped cursor and then the database.
 */
package com.sytetix.service.newpersistence;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.sytetix.library.logging.Logger;

/**
 * Wrapper class to provide auto-closing of cursor and setup as AsyncTask.
 */
public class AsyncCursorWrapper extends CursorWrapper {

	private static final String SOURCE = AsyncCursorWrapper.class.getSimpleName();
	/**
	 * Opened in the constructor, so each wrapper holds one count on the shared open counter until
	 * its background close runs.
	 */
	private final CoreDb<?> db;
	private final String tag;
	/**
	 * Set on the first close() so later calls return at once; the wrapped cursor's own state is
	 * checked separately through isClosed().
	 */
	private boolean isClosed;

	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncCursorWrapper(final String tag, final CoreDb<?> db, final Cursor c) {
		super(c);
		this.tag = tag;
		this.db = db.open();
		// Force the query to run now
		getCount();
	}

	@Override
	public synchronized void close() {
		if (!isClosed) {
			isClosed = true;
			Logger.debug(SOURCE, "DEBUG: close() was called on cursor:" + tag);
			// The task is created and executed from the main looper, where AsyncTask is meant to
			// be started.
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								Logger.debug(SOURCE, "DEBUG: background task now closing: " + tag);
								// isClosed() here reports the wrapped cursor, not the field, so a
								// cursor already closed underneath is not closed twice.
								if (!isClosed()) {
									AsyncCursorWrapper.super.close();
								}
							}
							catch (final Exception e) {
								Logger.exception(SOURCE, e);
							}
							// The database count is released even when closing the cursor threw.
							if (db != null) {
								db.close();
							}
							return null;
						}
					}.execute();
				}
			});
		}
	}
}
