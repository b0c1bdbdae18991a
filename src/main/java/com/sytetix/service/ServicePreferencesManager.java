/*
 * Holds one SharedPreferences opened in private mode under
 * SytetixServiceConstants.SHARED_PREFERENCES_KEY, and offers typed reads and immediate writes on
 * it. Reads come in pairs: one falls back to the type's zero value and the other takes the
 * caller's default; long has only the zero-value form. Each write opens its own editor and commits
 * it alone, so two successive commitX calls are stored as separate writes, not as one.
 */
package com.sytetix.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytetix.service.utils.SytetixServiceConstants;

/**
 * The service's preferences, kept in the shared preferences file "SytetixPref". The service also
 * reads and writes that file directly (the verification hash and discovery XML), and the UI keeps
 * its own settings there, so every value stored here is visible to both.
 * <p>
 * Getters without a default return "", false or 0 for a missing key. Every commitX writes at
 * once.
 * </p>
 */
public class ServicePreferencesManager {

	private final SharedPreferences preferences;

	public ServicePreferencesManager(Context context) {
		preferences = context.getSharedPreferences(SytetixServiceConstants.SHARED_PREFERENCES_KEY,
				Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		// A key stored under a different type makes SharedPreferences throw ClassCastException
		// instead of returning the default.
		return preferences.getString(key, "");
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public int getInt(String key) {
		return preferences.getInt(key, 0);
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0L);
	}

	public void commitString(String key, String value) {
		// commit() writes synchronously before returning, so a call on the main thread waits for
		// the disk write.
		preferences.edit().putString(key, value).commit();
	}

	public void commitBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public void commitInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void commitLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	/**
	 * Removes every value of the file, the UI's included.
	 */
	public void clearAll() {
		preferences.edit().clear().commit();
	}
}
