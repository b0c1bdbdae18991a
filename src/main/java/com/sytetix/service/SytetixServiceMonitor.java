/*
 * Restarts SytetixService once the system brings this service back after the process died. A start
 * that carries an intent only arms the monitor by returning START_STICKY. The later restart by the
 * system comes with a null intent, and that start launches SytetixService and ends the monitor.
 */
package com.sytetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sytetix.library.logging.Logger;

/**
 * Brings SytetixService back after the process ended on an uncaught exception.
 * <p>
 * SytetixService starts this service just before it exits (only on Spectralink devices, where the
 * platform does not restart the service by itself). Being sticky, the monitor is restarted by the
 * system once the process is gone, this time without an intent, and then starts SytetixService
 * again and stops.
 * </p>
 */
public class SytetixServiceMonitor extends Service {

	private static final String SOURCE = SytetixServiceMonitor.class.getSimpleName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Logger.debug(SOURCE, "onStartCommand() restarted by the system, starting SytetixService");
			startService(new Intent(getApplicationContext(), SytetixService.class));
			stopSelf(startId);
			// Not sticky on this path, so the monitor stays stopped until SytetixService starts it
			// again.
			return START_NOT_STICKY;
		}
		Logger.debug(SOURCE, "onStartCommand() monitoring SytetixService");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
