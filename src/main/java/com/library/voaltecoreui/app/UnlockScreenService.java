package com.library.voaltecoreui.app;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.library.voaltecoreui.receivers.UnlockScreenReceiver;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * UnlockScreenService handles implementation for locking the screen after the screen has been off.
 * This is the idle timeout lock.
 *
 */
public abstract class UnlockScreenService extends Service implements UnlockScreenReceiver.UnlockScreenListener {

    public static final String  EXTRA_SETUP_AFTER_START = "extra_setup_after_start";
    public static final String  INTENT_EXTRA_PIN_ENABLED = "extra_pin_enabled";
    public static final String  INTENT_EXTRA_PIN_IDLE_TIME = "extra_pin_idle_time";
    public static final String  INTENT_EXTRA_BYPASS_APP_PIN = "extra_bypass_app_pin";
    /**
     * This holds the same key string as EXTRA_SETUP_AFTER_START, so both constants read the same
     * extra.
     */
    public static final String INTENT_EXTRA_SETUP_AFTER_START = "extra_setup_after_start";
    protected boolean bypassAppPinForDevicePin;
    private boolean             isPinEnabled;
    private Timer               timer;
    private Handler             handler = new Handler();
    private int                 pinIdleTimeMsecs;
    private BroadcastReceiver   mReceiver;
    KeyguardManager keyguardManager;
    private static final String SOURCE = UnlockScreenService.class.getSimpleName();

    @Override
    public void onCreate()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = createUnlockScreenReceiver();

        // The receiver registered here is unregistered in onDestroy.
        registerReceiver(mReceiver, intentFilter);
        if(keyguardManager   == null) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }
        super.onCreate();

    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        unregisterReceiver(mReceiver);
        cancelPinLockTimer();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            Logger.debug(SOURCE, "Starting Service with intent settings");
            this.isPinEnabled = intent.getBooleanExtra(INTENT_EXTRA_PIN_ENABLED, false);
            // Converts minutes to milliseconds, so 5 becomes 300000. A missing extra gives 0, and
            // the lock then fires right after screen-off. Values above 35791 minutes overflow int.
            this.pinIdleTimeMsecs = 60 * 1000 * intent.getIntExtra(INTENT_EXTRA_PIN_IDLE_TIME, 0); /* idle time in minutes converted to msecs. */
            // The default is true, the same as in the branch for a null intent.
            this.bypassAppPinForDevicePin = intent.getBooleanExtra(INTENT_EXTRA_BYPASS_APP_PIN, true);
            boolean setupAfterStart = intent.getBooleanExtra(INTENT_EXTRA_SETUP_AFTER_START, false);

            if (setupAfterStart && isPinEnabled) {
                /* If the pin is enabled, and we've been configured, then we'll lock the screen immediately on Start */
                Intent lockIntent = new Intent("com.library.voaltecoreui.ACTION_PIN_ENABLE");
                // Only this start-up broadcast carries the setup extra, which lets receivers tell
                // it apart from the idle-timeout lock.
                lockIntent.putExtra("com.library.voaltecoreui.EXTRA_SETUP_AFTER_START", true);
                sendBroadcast(lockIntent);
            }
        } else {
            Logger.debug(SOURCE, "Starting Service without settings from intent");
            this.isPinEnabled = false;
            this.pinIdleTimeMsecs = 0;
            this.bypassAppPinForDevicePin = true;
        }

        // Any restart drops a pending lock, so new settings take effect from the next screen-off.
        cancelPinLockTimer();

        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Started only and never bound.
        return null;
    }

    /**
     * Implementation of UnlockScreenListener#onScreenOff()
     */
    @Override
    public void onScreenOff() {

        // Runs startPinLockTimer on the thread that created the handler, the same thread as the
        // lifecycle callbacks.
        handler.post(new Runnable() {

            @Override
            public void run() {

                startPinLockTimer();
            }
        });
    }

    /**
     * Implementation of UnlockScreenListener#onScreenOn
     */
    @Override
    public void onScreenOn() {

        // Posted to the same handler as onScreenOff, so it runs after any pending start.
        handler.post(new Runnable() {

            @Override
            public void run() {

                cancelPinLockTimer();
            }
        });
    }

    /**
     * Creates a callback timer to lock the screen.
     */
    private void startPinLockTimer() {

        //If the pin is currently disabled or already locked, then we don't want to start the lock timer
        if (!isPinEnabled || Helper.isPinLocked()) {
            return;
        }

        //If we should bypass the app pin for the device pin, then check to see if the
        //device is secured.  If it is, then we don't want to start the lock timer.
        if (bypassAppPinForDevicePin && keyguardManager.isKeyguardSecure()) {
            return;
        }

        //Ok, if we're still here, then the pin is enabled, we're not bypassing the app pin for the device pin, OR
        //we are, but the device pin is not set.
        if (timer == null)
        {
            this.timer = new Timer();
            Logger.trace(SOURCE, "Scheduling pin lock task in " + this.pinIdleTimeMsecs + " msecs");
            this.timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    //only lock if we are still logged in.
                    if (SytetixCoreApp.getInstance().getCommunicationService().isLoggedIn())
                    {
                        sendBroadcast(new Intent("com.library.voaltecoreui.ACTION_PIN_ENABLE"));
                    }
                    // Cleared after firing so that the next screen-off can schedule again.
                    timer = null;

                }
            }, this.pinIdleTimeMsecs);
        }
    }

    /**
     * Cancels the idle pin lock timer.
     */
    public void cancelPinLockTimer()
    {
        Logger.trace(SOURCE, "cancelPinLockTimer");
        if (this.timer != null)
        {
            // A cancelled Timer cannot schedule again, so the field is nulled and a new Timer is
            // created next time.
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Creates the UnlockScreenReceiver
     */
    protected abstract UnlockScreenReceiver createUnlockScreenReceiver();
}
