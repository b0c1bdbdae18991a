/*
 * Wraps one SharedPreferences file with typed getters, which return the given default for a
 * missing key, and commitX setters, which each open an editor, put one value and commit. Every
 * instance comes from getSharedPreferences and opens the same named file with the application as
 * context, so all instances read and write the same values.
 */
package com.library.voaltecoreui.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytetix.service.utils.SytetixServiceConstants;

/**
 * The preferences of the UI layer.
 * <p>
 * They are kept in the same file as the service's preferences ("SytetixPref"), so both sides
 * read the values the other one stores under a shared key: the UI passes the logging level the
 * service stored under "loggingLevel" back to it when the service connects, and reads the
 * service's "key_preferences_server_tickle_timer". The UI keys and the service keys
 * ("key_preferences_*") are otherwise distinct.
 * <p>
 * Every commitX writes at once, so a value is on disk before the next reader, in this or the
 * service's code, looks it up.
 */
public class SytetixCoreSharedPreferences {

	private final SharedPreferences preferences;

	private SytetixCoreSharedPreferences(Context context) {
		// MODE_PRIVATE limits the file to this app's user ID, which the service shares when it
		// runs in the same app.
		preferences = context.getSharedPreferences(SytetixServiceConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the preferences of the running application, or null before the application
	 * object exists.
	 */
	public static SytetixCoreSharedPreferences getSharedPreferences() {
		SytetixCoreApp app = SytetixCoreApp.getInstance();
		if (app == null) {
			return null;
		}
		// A new wrapper is made on each call; the underlying preferences are those of the one
		// named file.
		return new SytetixCoreSharedPreferences(app);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public void commitString(String key, String value) {
		// commit() returns only after the write is done. Each setter uses its own editor, so a
		// series of calls such as saveAutoConfiguration writes key by key, and a crash midway
		// keeps the earlier keys only.
		preferences.edit().putString(key, value).commit();
	}

	public void commitInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void commitBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void commitLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	/**
	 * Removes every stored value, the service's ones included.
	 */
	public void clearAll() {
		// Clears every key in the file, UI and service keys alike, in one commit.
		preferences.edit().clear().commit();
	}
}
