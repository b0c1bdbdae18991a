package com.sytetix.service.sytetix.sip.api;

import android.annotation.SuppressLint;

import com.sytetix.library.logging.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs timers keyed by entryId, each on its own java.util.Timer and therefore its own thread.
 */
public class TimerWrapper {
	private static final String SOURCE = TimerWrapper.class.getSimpleName();
	/** Records scheduled java.util.Timer instances so we can easily cancel them */
	@SuppressLint("UseSparseArrays")
	private static final HashMap<Integer, Timer> timerMap = new HashMap<Integer, Timer>();
	private static final Object lock = new Object();
	
	/** Converts an int into a string representing an eight-digit hex number */
	private static String intToHexString(int i) {
		String num = Integer.toHexString(i);
		// The hex digits are left-padded to eight, so 255 gives "ff" and then "0x000000ff". A
		// negative value such as -1 already has eight digits: "0xffffffff".
		return String.format("0x%8s", num).replace(" ", "0");
	}
	
	/**
	 * Schedules a new timer
	 * @param timerHeapPointer
	 * @param entryId
	 * @param intervalMs
	 * @return always 1
	 */
    public static int schedule(int timerHeapPointer, int entryId, int intervalMs) {
		synchronized (lock) {
			// A duplicate entryId keeps the existing timer and still returns 1.
			if (timerMap.containsKey(entryId)) {
				Logger.debug(SOURCE, "schedule(): timerMap already contains a timer with entryId: " + entryId);
				return 1;
			}
			
			if (intervalMs <= 0) {
				// Any zero or negative interval becomes 10 ms.
				intervalMs = 10;
				// java.util.Timer throws an IllegalArgumentException for a negative delay
				Logger.debug(SOURCE, "schedule(): bumping zero-length timer to " + intervalMs + " ms, entryId: " + entryId);
			}
		
			Timer timer = new Timer();
			PJSIPTimerTask timerTask = new PJSIPTimerTask(timerHeapPointer, entryId);
			timer.schedule(timerTask, intervalMs);
			timerMap.put(entryId, timer);
			Logger.debug(SOURCE, "schedule(): Scheduled PJSIP timer, timerHeapPointer: " + intToHexString(timerHeapPointer) + " entryId: " + entryId + " time: " + intervalMs + " ms");
				
			return 1;
		}
	}
    
    /**
     * Cancels an existing timer
     * @param timerHeapPointer
     * @param entryId
     * @return 1 if a timer with the given id was removed, otherwise 0
     */
	public static int cancel(int timerHeapPointer, int entryId) {
		synchronized (lock) {
			int result = 0;
			// The lookup uses only entryId; timerHeapPointer is not checked.
			Timer timer = timerMap.remove(entryId);
			if (timer != null) {
				result = 1;
				timer.cancel();
				Logger.debug(SOURCE, "cancel(): Cancelled PJSIP timer, entryId: " + entryId);
			}
			return result;
		}
	}
	

	private static class PJSIPTimerTask extends TimerTask {
		int timerId;
		int timerHeapPointer;
		
		PJSIPTimerTask(int timerHeapPointer, int timerId) {
			this.timerId = timerId;
			this.timerHeapPointer = timerHeapPointer;
		}
		
		@Override
		public void run() {
			Logger.debug(SOURCE, "run(): Firing PJSIP timer, timerHeapPointer: " + intToHexString(timerHeapPointer) + " entryId: " + timerId);
			
			// Remove timer from the tracking map
			synchronized (lock) {
				// Dropping the fired entry lets the same entryId be scheduled again. A later
				// cancel for it returns 0.
				timerMap.remove(timerId);
			}		
			Logger.debug(SOURCE, "run(): Fired PJSIP timer, timerHeapPointer: " + intToHexString(timerHeapPointer) + " entryId: " + timerId);
		}
	}
}
