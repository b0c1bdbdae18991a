package com.sytetix.service.sytetix.sip.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.utils.Threading;

import java.util.HashMap;

/**
 * Runs the native pjsip stack's timers, keyed by entryId like TimerWrapper, for as long as the
 * stack lives: create() comes before the stack is created and destroy() before it is destroyed.
 * Unlike TimerWrapper, all timers run on the one thread this class owns, each holds a partial wake
 * lock while it fires, and destroy() cancels every timer still pending so none fires against a
 * destroyed stack. schedule() and cancel() are the entry points the native stack calls, with the
 * same contract as TimerWrapper's.
 */
public class CSSTimerWrapper {
	private static final String SOURCE = CSSTimerWrapper.class.getSimpleName();
	private static final Object lock = new Object();
	/** Exists between create() and destroy() */
	private static CSSTimerWrapper instance;

	private final HandlerThread handlerThread;
	private final Handler handler;
	private final PowerManager.WakeLock timerLock;
	/** Records pending timers so we can cancel them */
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, PJSIPTimer> timerMap = new HashMap<Integer, PJSIPTimer>();

	private CSSTimerWrapper(Context context) {
		handlerThread = new HandlerThread("CSSTimerWrapper");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		timerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.sytetix.sipTimerLock");
		timerLock.setReferenceCounted(true);
	}

	/**
	 * Starts the timer thread. A second create() before destroy() keeps the running one.
	 */
	public static void create(Context context) {
		synchronized (lock) {
			if (instance != null) {
				Logger.debug(SOURCE, "create(): timers are already running");
				return;
			}
			instance = new CSSTimerWrapper(context);
			Logger.debug(SOURCE, "create(): timers started");
		}
	}

	/**
	 * Cancels every pending timer and stops the timer thread. Does nothing before create().
	 */
	public static void destroy() {
		synchronized (lock) {
			if (instance == null) {
				return;
			}
			instance.handler.removeCallbacksAndMessages(null);
			int pending = instance.timerMap.size();
			instance.timerMap.clear();
			Threading.stopHandlerThread(instance.handlerThread, true);
			instance = null;
			Logger.debug(SOURCE, "destroy(): timers stopped, cancelled " + pending + " pending");
		}
	}

	/**
	 * Schedules a new timer
	 * @param timerHeapPointer
	 * @param entryId
	 * @param intervalMs
	 * @return 1 if the timer is pending, 0 when the timers are not running (before create() or
	 *         after destroy())
	 */
	public static int schedule(int timerHeapPointer, int entryId, int intervalMs) {
		synchronized (lock) {
			if (instance == null) {
				Logger.error(SOURCE, "schedule(): timers are not running, entryId: " + entryId);
				return 0;
			}
			// A duplicate entryId keeps the existing timer and still returns 1.
			if (instance.timerMap.containsKey(entryId)) {
				Logger.debug(SOURCE, "schedule(): a timer with entryId " + entryId + " is already pending");
				return 1;
			}
			// A zero or negative interval fires on the next turn of the timer thread.
			long delay = Math.max(intervalMs, 0);
			PJSIPTimer timer = instance.new PJSIPTimer(timerHeapPointer, entryId);
			instance.timerMap.put(entryId, timer);
			instance.handler.postDelayed(timer, delay);
			Logger.debug(SOURCE, "schedule(): entryId: " + entryId + " time: " + delay + " ms");
			return 1;
		}
	}

	/**
	 * Cancels a pending timer
	 * @param timerHeapPointer
	 * @param entryId
	 * @return 1 if a timer with the given id was removed, otherwise 0
	 */
	public static int cancel(int timerHeapPointer, int entryId) {
		synchronized (lock) {
			if (instance == null) {
				return 0;
			}
			PJSIPTimer timer = instance.timerMap.remove(entryId);
			if (timer == null) {
				return 0;
			}
			instance.handler.removeCallbacks(timer);
			Logger.debug(SOURCE, "cancel(): entryId: " + entryId);
			return 1;
		}
	}

	private class PJSIPTimer implements Runnable {
		final int timerHeapPointer;
		final int entryId;

		PJSIPTimer(int timerHeapPointer, int entryId) {
			this.timerHeapPointer = timerHeapPointer;
			this.entryId = entryId;
		}

		@Override
		public void run() {
			synchronized (lock) {
				// Dropping the fired entry lets the same entryId be scheduled again. A timer
				// cancelled or dropped by destroy() meanwhile does not fire.
				if (timerMap.get(entryId) != this) {
					return;
				}
				timerMap.remove(entryId);
			}
			timerLock.acquire();
			try {
				Logger.debug(SOURCE, "run(): Fired PJSIP timer, timerHeapPointer: " + timerHeapPointer + " entryId: " + entryId);
			} finally {
				timerLock.release();
			}
		}
	}
}
