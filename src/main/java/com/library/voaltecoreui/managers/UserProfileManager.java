/*
 * Loads the current user's row from the users content provider by jabber id on a background task,
 * then hands the result to a single UserProfileListener on completion. After the first successful
 * load, a content observer is registered on that user's row URI, so each later change triggers
 * another load and report. init must be called first, since it sets the jid and listener and
 * starts the first read.
 */
package com.library.voaltecoreui.managers;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.library.voaltecoreui.listeners.UserProfileListener;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.utils.DBUtils;

public class UserProfileManager {
	private static final String SOURCE = UserProfileManager.class.getSimpleName();
	private UserProfileListener listener;
	private String jabberId = "";
	private UserProfileChangeObserver changeObserver;
	private SytetixUser myUserProfile;
	private Context context;

	public UserProfileManager(Context context) {
		// Only the application context is stored, so a passed activity is not retained.
		this.context = context.getApplicationContext();
	}


	public void init(String jabberId, UserProfileListener listener) {
		this.jabberId = jabberId;
		this.listener = listener;
		new ReadMyProfileAsyncTask().execute();
	}


	private class ReadMyProfileAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {

			Cursor c = null;
			try {
				// When no row matches, myUserProfile keeps its earlier value, possibly null. A
				// failed query is logged, and the cursor is closed either way.
				c = context.getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, null, "jabberId = ? ", new String[] {jabberId}, null);
				if (c.moveToFirst()){
					myUserProfile = DBUtils.readSytetixUser(c);
				}
			} catch (Exception e) {
				Logger.exception(SOURCE, e);
			}
			finally{
				DbUtilHelper.closeCursor(c);
			}

			return 0;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Integer result) {
			// The observer is registered once, and only after a profile has been found, because
			// its URI needs the row id.
			if(changeObserver == null && myUserProfile != null)
			{
				changeObserver = new UserProfileChangeObserver();
				context.getContentResolver().registerContentObserver(ContentUris.withAppendedId(SytetixColumns.UsersColumns.CONTENT_URI, myUserProfile.getId()), false, changeObserver);
			}
			if (myUserProfile != null)
			{
				notifyUserProfileChanged(myUserProfile);
			}
		}
	}


	private void notifyUserProfileChanged(SytetixUser myUserProfile) {
		// The listener set by init is called from onPostExecute, on the thread that runs AsyncTask
		// results.
		listener.onUserProfileChanged(myUserProfile);
	}


	protected class UserProfileChangeObserver extends ContentObserver
	{
		public UserProfileChangeObserver() 
		{
			// With a null handler, onChange is delivered on whatever thread sends the notification
			// rather than being posted to a looper.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Each change re-reads the whole row and reports it again.
			new ReadMyProfileAsyncTask().execute();
		}
	}

}
