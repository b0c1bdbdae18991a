/*
 * Caches client capability records in the sytetix_users_capabilities table through one
 * process-wide instance on the shared "SytetixService" helper. add writes a new row from a bean
 * with no check for an existing one. getCapabilities later finds rows by matching a verification
 * string against the capabilities column, and removeAllCapabilities empties the table.
 */
package com.sytetix.service.newpersistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.sytetix.library.beans.SytetixUserCapabilities;
import com.sytetix.library.providers.columns.SytetixColumns;

public class SytetixUserCapabilitiesDb extends CoreDb<SytetixUserCapabilitiesDb>
	implements SytetixColumns.UserCapabilitiesColumns {

	private static SytetixUserCapabilitiesDb sInstance;

	protected SytetixUserCapabilitiesDb(final Context context) {
		super("SytetixService", SytetixUsersSQLiteOpenHelper.getDefault(context));
	}

	public static SytetixUserCapabilitiesDb getInstance(final Context context) {
		if (sInstance == null) {
			synchronized (SytetixUserCapabilitiesDb.class) {
				if (sInstance == null) {
					Context myContext = context.getApplicationContext() != null ? context.getApplicationContext()
						: context;
					sInstance = new SytetixUserCapabilitiesDb(myContext);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Inserts without looking for an existing row with the same capabilities, so repeated calls
	 * can store several rows for one value unless the table prevents it.
	 */
	public long add(final SytetixUserCapabilities userCapabilities) {

		final ContentValues values = new ContentValues();
		values.put("capabilities", userCapabilities.getCapabilities());
		values.put("capsHash", userCapabilities.getCapsHash());
		values.put("capsStr", userCapabilities.getCapsStr());
		values.put("client", userCapabilities.getClient());
		values.put("voip", userCapabilities.getVoip());
		values.put("supportReceipts", userCapabilities.isSupportingReceipts());
		values.put("supportChatStates", userCapabilities.isSupportingChatStates());

		return db.insert("sytetix_users_capabilities", null, values);
	}

	/**
	 * Matches the verification string against the capabilities column. The cursor tag is
	 * "getCapability", without the s.
	 */
	public Cursor getCapabilities(final String verificationString) {
		final String whereClause = "capabilities = ? ";
		final String[] whereArgs = new String[] { verificationString };

		return new AsyncCursorWrapper("getCapability", this, db.query("sytetix_users_capabilities", null, whereClause, whereArgs, null, null, null));
	}

	public long removeAllCapabilities() {
		return db.delete("sytetix_users_capabilities", null, null);
	}

}
