/*
 * Gives process-wide access to the sytetix_draft_messages table on the shared "SytetixService"
 * helper. The only operation offered is clearing every draft.
 */
package com.sytetix.service.newpersistence;

import android.content.Context;

import com.sytetix.library.providers.columns.SytetixColumns;

public class SytetixDraftMessagesDB extends CoreDb<SytetixDraftMessagesDB> implements SytetixColumns.DraftMessageColumns {

	private static SytetixDraftMessagesDB instance;

	protected SytetixDraftMessagesDB(final Context context) {
		super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(context));
	}

	public static SytetixDraftMessagesDB getInstance(final Context context) {
		// Unlike the sibling stores, this has no fallback to the given context, so a null
		// application context reaches the constructor.
		Context myContext = context.getApplicationContext();
		if (instance == null) {
			synchronized (SytetixDraftMessagesDB.class) {
				if (instance == null) {
					instance = new SytetixDraftMessagesDB(myContext);
				}
			}
		}
		return instance;
	}

	public long removeAllDrafts() {
		return db.delete("sytetix_draft_messages", null, null);
	}

}
