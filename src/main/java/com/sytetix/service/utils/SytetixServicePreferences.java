/*
 * Each call to getSharedPreferences wraps a new handle on the same private preferences file, so
 * values written through one instance are read back through any other. No handle is cached, so the
 * service context must be available at every call.
 */
package com.sytetix.service.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytetix.service.SytetixService;

/**
 * Static access to the service's shared preferences ("SytetixPref") from code that holds no
 * Context. It uses the application context the running service publishes
 * (SytetixService.getContext()), so it is usable once the service's onCreate has run.
 */
public class SytetixServicePreferences {

	private final SharedPreferences preferences;

	private SytetixServicePreferences(Context context) {
		preferences = context.getSharedPreferences(SytetixServiceConstants.SHARED_PREFERENCES_KEY,
				Context.MODE_PRIVATE);
	}

	public static SytetixServicePreferences getSharedPreferences() {
		return new SytetixServicePreferences(SytetixService.getContext());
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void commitString(String key, String value) {
		// commit writes synchronously, unlike apply, so the value is stored by the time this
		// returns and a following getString sees it.
		preferences.edit().putString(key, value).commit();
	}
}
