/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services (not served as a plain
 * jar here). Play services are not on this device: the check answers SERVICE_MISSING, so the app takes its own
 * no-push path, unless a test sets another answer with setAvailabilityForTest().
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** The library's ConnectionResult.SERVICE_MISSING. */
	private static final int SERVICE_MISSING = 1;

	private static volatile int availability = SERVICE_MISSING;

	public static int isGooglePlayServicesAvailable(Context context) {
		// Ignores the context and returns the stored code, unlike the library, which inspects the
		// device.
		return availability;
	}

	/**
	 * For tests only: the code isGooglePlayServicesAvailable() answers from now on.
	 */
	public static void setAvailabilityForTest(int resultCode) {
		availability = resultCode;
	}
}
