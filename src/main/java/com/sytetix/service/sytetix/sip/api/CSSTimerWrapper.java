/*
 * Starts and stops one shared HandlerThread for the SIP stack's timers; all state is static and
 * guarded by a single lock, so create and destroy called from different threads cannot interleave.
 */
package com.sytetix.service.sytetix.sip.api;

import android.content.Context;
import android.os.HandlerThread;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.utils.Threading;

/**
 * Owns the thread the pjsip stack's timers run on, for as long as the stack lives: create() comes
 * before the stack is created and destroy() before it is destroyed, so no timer outlives the stack.
 */
public class CSSTimerWrapper {
	private static final String SOURCE = CSSTimerWrapper.class.getSimpleName();
	private static final Object lock = new Object();
	/** Runs between create() and destroy() */
	private static HandlerThread timerThread;

	/**
	 * Starts the timer thread. A second create() before destroy() keeps the running one.
	 */
	public static void create(Context context) {
		synchronized (lock) {
			if (timerThread != null) {
				Logger.debug(SOURCE, "create(): timers are already running");
				return;
			}
			timerThread = new HandlerThread("CSSTimerWrapper");
			timerThread.start();
			Logger.debug(SOURCE, "create(): timers started");
		}
	}

	/**
	 * Stops the timer thread, dropping what is pending. Does nothing before create().
	 */
	public static void destroy() {
		synchronized (lock) {
			if (timerThread == null) {
				return;
			}
			Threading.stopHandlerThread(timerThread, true);
			// Cleared so a later create() starts a fresh thread, since a stopped HandlerThread
			// cannot be started again.
			timerThread = null;
			Logger.debug(SOURCE, "destroy(): timers stopped");
		}
	}
}
