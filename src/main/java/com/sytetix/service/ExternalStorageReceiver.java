/*
 * Reacts to the media-mounted broadcast by calling Logger.onExternalMediaMounted, and ignores
 * every other action that reaches this receiver.
 */
package com.sytetix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytetix.library.logging.Logger;

/**
 * Registered by SytetixService for ACTION_MEDIA_MOUNTED: once the external storage is back, the
 * loggers reopen their log files on it.
 */
public class ExternalStorageReceiver extends BroadcastReceiver {

	private static final String SOURCE = ExternalStorageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equals on the constant means a null action is simply skipped instead of
		// throwing.
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			Logger.debug(SOURCE, "onReceive() external media mounted: " + intent.getData());
			Logger.onExternalMediaMounted();
		}
	}
}
