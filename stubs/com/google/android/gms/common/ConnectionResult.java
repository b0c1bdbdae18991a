/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (play-services-gcm and its
 * base are not served as plain jars here). Only the result code the app compares against; value as in the library.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
