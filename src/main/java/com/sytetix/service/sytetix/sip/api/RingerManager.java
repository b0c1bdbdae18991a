/*
 * Plays the incoming-call alert. On start it reads the device ringer mode and may launch two
 * background threads: one loops a ringtone from the app assets on the ring stream, the other
 * pulses the vibrator. Both threads live in fields guarded by lockState. Stopping interrupts them
 * and clears the fields, and each thread releases its player or cancels vibration as it exits.
 * Each thread started replaces an earlier one of the same kind, and isRinging reports only on the
 * ringtone thread.
 */
package com.sytetix.service.sytetix.sip.api;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.utils.SytetixServicePreferences;

import java.io.IOException;

public class RingerManager {

    private static final String SOURCE = RingerManager.class.getSimpleName();
    private final Context serviceContext;

    /**
     * Null when no vibration was started or after stopVibratorThread, so the stop methods can be
     * called repeatedly.
     */
    private VibratorThread vibratorThread;

    private RingerThread ringerThread;

    /**
     * Guards both thread fields. The private helpers lock it again while already holding it, which
     * works because Java monitors are reentrant.
     */
    private final Object lockState = new Object();

    public RingerManager(Context context) {
        serviceContext = context;
    }

    public void startRinging() {
        Logger.trace(SOURCE, "startRinging()");
        synchronized (lockState) {
            ring();
        }
    }

    public void stopRinging() {
        Logger.trace(SOURCE, "stopRinging()");
        synchronized (lockState) {
            stopRingerThread();
            stopVibratorThread();
        }
    }

    private void stopRingerThread() {
        synchronized (lockState) {
            Logger.trace(SOURCE, "stopRingerThread()");
            if (ringerThread != null) {
                ringerThread.interrupt();
                ringerThread = null;
            }
        }
    }

    private void stopVibratorThread() {
        synchronized (lockState) {
            Logger.trace(SOURCE, "stopVibratorThread()");
            if (vibratorThread != null) {
                vibratorThread.interrupt();
                vibratorThread = null;
            }
        }
    }

    /**
     * The caller already holds lockState, so checking the ringer mode and swapping the threads
     * happen as one step with respect to stopRinging and isRinging.
     */
    private void ring() {
        synchronized (lockState) {
            Logger.trace(SOURCE, "ring()");
            AudioManager audioManager = (AudioManager) serviceContext.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();

            // Silent mode skips both sound and vibration.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                Logger.debug(SOURCE, "RINGER_MODE_SILENT, ringtone won't be played");
            } else {
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    Logger.debug(SOURCE, "RINGER_MODE_VIBRATE | RINGER_MODE_NORMAL, device will vibrate");
                    // Stopping the old thread first means a second start leaves only one vibrator
                    // loop running.
                    stopVibratorThread();
                    vibratorThread = new VibratorThread();
                    vibratorThread.start();
                }

                // A missing preference counts as enabled, so sound plays by default.
                boolean shouldRing = SytetixService.sInstance
                        .getPreferencesManager()
                        .getBoolean("key_preferences_enable_sound", true);
                // The silent case is already excluded, so sound plays only in normal mode, with a
                // ring volume above zero and the preference on. For example, normal mode with the
                // ring volume at 0 gives vibration only.
                if (ringerMode != AudioManager.RINGER_MODE_VIBRATE && audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0 && shouldRing) {
                    Logger.debug(SOURCE, "RINGER_MODE_NORMAL, ringtone will be played");
                    stopRingerThread();
                    ringerThread = new RingerThread();
                    ringerThread.start();
                } else {
                    Logger.debug(SOURCE, "the device is either in vibrate only mode or the ring stream volume is zero, ringtone won't be played");
                }

                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE || audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                    Logger.debug(SOURCE, "device only vibrate:  ring mode is vibrate or ring stream volume is 0");
                }
            }
        }
    }

    /**
     * Returns false when no ringtone thread exists, even if the device is vibrating. It also
     * returns false once the thread has ended on its own after an error.
     */
    public boolean isRinging() {
        Logger.trace(SOURCE, "isRinging()");
        synchronized (lockState) {
            return ringerThread != null ? ringerThread.isRunning : false;
        }
    }

    /**
     * Use either default ringtone file or custom
     */
    private class RingerThread extends Thread {

        private static final String DEFAULT_RING_TONE = "old-swedish-phone-ring 24s.wav";

        /**
         * Volatile because isRinging reads it from other threads.
         */
        private volatile boolean isRunning = false;

        /**
         * Set only by the MediaPlayer error listener. An interrupt ends the loop through
         * InterruptedException instead.
         */
        private volatile boolean shouldStop = false;

        @Override
        public void run() {
            isRunning = true;
            MediaPlayer mediaPlayer = null;
            // The completion and error listeners notify this monitor to wake the loop before its
            // timeout.
            final Object lock = new Object();
            // the "finished" message is not logged when no ringtone could be opened or an Error escapes
            boolean logFinished = false;
            try {
                Logger.debug(SOURCE, "ringerThread enter");

                AssetManager am = serviceContext.getAssets();
                mediaPlayer = new MediaPlayer();

                String ringToneFile = SytetixServicePreferences.getSharedPreferences()
                        .getString("com.sytetix.defaultIncomingCallRingtone", "");
                AssetFileDescriptor afd = null;
                // If the chosen asset can't be opened, the bundled default is tried. If that also
                // fails, its IOException reaches the general catch and the thread ends without
                // sound.
                try {
                    Logger.debug(SOURCE, "ringerThread attempting to open ringtone file: " + ringToneFile);
                    afd = am.openFd(ringToneFile);
                } catch(IOException e) {
                    Logger.exception(SOURCE, e);
                    Logger.debug(SOURCE, "ringerThread falling back to default ringtone file: " + DEFAULT_RING_TONE);
                    afd = am.openFd(DEFAULT_RING_TONE);
                }

                if (afd == null) {
                    Logger.error(SOURCE, "can't open ringtone file: " + ringToneFile + ", no sound played");
                } else {
                    // The descriptor is closed whether or not setDataSource succeeds. The player
                    // keeps its own reference to the data.
                    try {
                        mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                    } finally {
                        afd.close();
                    }

                    AudioManager audioManager = (AudioManager) serviceContext.getSystemService(Context.AUDIO_SERVICE);
                    int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    int maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

                    Logger.debug(SOURCE, "Starting to play " + ringToneFile + " volume: " + ringVolume
                            + " max volume: " + maxRingVolume);

                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.prepare();

                    // Returning false makes MediaPlayer also call the completion listener, which
                    // notifies the lock again. This is harmless.
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Logger.error(SOURCE, "ringerThread error occurred, what: " + what + " extra: " + extra);
                            shouldStop = true;
                            synchronized (lock) {
                                lock.notify();
                            }
                            return false;
                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override public void onCompletion(MediaPlayer mp) {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });

                    // Each pass calls start and then waits up to 5 s. A completion or error wakes
                    // it early, so a finished tone is started again almost at once.
                    while (shouldStop == false) {
                        mediaPlayer.start();
                        synchronized (lock) {
                            // An interrupt from stopRingerThread during this wait throws
                            // InterruptedException, which leaves the loop.
                            lock.wait(5000);
                        }
                    }
                    logFinished = true;
                }
            } catch (InterruptedException e) {
                Logger.debug(SOURCE, "ringerThread was interrupted");
                logFinished = true;
            } catch (Exception e) {
                Logger.exception(SOURCE, e);
                logFinished = true;
            } finally {
                // The player is released on every exit path, including interrupt, exceptions and a
                // failed open.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                isRunning = false;
                if (logFinished) {
                    Logger.debug(SOURCE, "ringerThread finished");
                }
            }
        }

    }

    private class VibratorThread extends Thread {

        /**
         * Looked up when the thread object is built, through the outer manager's context.
         */
        private final Vibrator vibrator = (Vibrator)serviceContext.getSystemService(Context.VIBRATOR_SERVICE);

        /**
         * Each cycle vibrates for VIBRATE_DURATION and then sleeps for VIBRATE_DURATION plus
         * PAUSE_DURATION. That gives 1 s of vibration followed by 1 s of stillness, repeating
         * every 2 s.
         */
        private final int VIBRATE_DURATION = 1000;

        private final int PAUSE_DURATION = 1000;

        private boolean vibrate = true;

        @Override
        public void run() {
            try {
                // In the shown code the loop ends only when stopVibratorThread interrupts the
                // sleep.
                while(vibrate) {
                    vibratePhone();
                    Thread.sleep(VIBRATE_DURATION + PAUSE_DURATION);
                }
            } catch(InterruptedException e) {
                Logger.debug(SOURCE, "vibratorThread was interrupted");
            } finally {
                // Cancelling here stops a vibration that is still in progress when the interrupt
                // arrives mid-cycle.
                vibrator.cancel();
            }
            Logger.debug(SOURCE, "vibratorThread exit");
        }

        private void vibratePhone() {
            vibrator.vibrate(VIBRATE_DURATION);
            Logger.debug(SOURCE, "vibratePhone()");
        }

    }

}
