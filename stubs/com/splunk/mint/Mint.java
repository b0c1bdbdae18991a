/*
 * Stand-in for com.splunk.mint.Mint, the Splunk MINT crash-reporting SDK (not served by any package registry).
 * Used only when R.string.initiate_splunk_mint is true. It records nothing and sends nothing: there is no crash
 * report service here.
 */
package com.splunk.mint;

import android.content.Context;

public class Mint {

	public static void disableNetworkMonitoring() {
	}

	/**
	 * Empty, so no session starts, unlike the SDK.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void setLogging(int lines) {
	}

	public static void setUserIdentifier(String userIdentifier) {
	}

	public static void addExtraData(String key, String value) {
	}
}
