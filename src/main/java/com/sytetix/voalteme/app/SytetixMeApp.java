/*
 * Decides when the pin lock screen is shown and tracks how long the app has been in the
 * background. It also toasts the result of GCM registration broadcasts. inBackground stores the
 * current time under SytetixScreenOffTime, and inForeground clears it to 0. managePinLockScreen
 * asks showPinLock, which compares that time with the configured idle minutes, and then launches
 * PinLockActivity. A crash writes 1 to the same key when it is not positive, so a lock is due
 * after restart. showPinOnAutoLogin is true only until the first managePinLockScreen call.
 * keyguardManager is set in onCreate, which showPinLock needs.
 */
package com.sytetix.voalteme.app;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.Toast;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreConstants;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.logging.Logger;
import com.sytetix.voalteme.R;
import com.sytetix.voalteme.activity.PinLockActivity;

/**
 * The Class SytetixMeApp. The applications base class. This class is instantiated
 * before any activities are instantiated
 */
public class SytetixMeApp extends SytetixCoreApp {

    /**
     * Handler variable
     */
    private Handler handler = new Handler();

    /**
     * Variable to check onAutologin condition.
     */
    private boolean showPinOnAutoLogin = true;

    /**
     * The Constant SOURCE.
     */
    private static final String SOURCE = SytetixMeApp.class.getSimpleName();

    /**
     * Keyguard manager
     */
    private KeyguardManager keyguardManager;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter gcmRegistrationResponseFilter = new IntentFilter("com.sytetix.library.gcmRegistration");
        // The receiver stays registered for the whole application lifetime and receives the GCM
        // registration result broadcasts.
        registerReceiver(gcmRegistrationReceiver, gcmRegistrationResponseFilter);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    }

    @Override
    protected void createApplicationInfo() {
        // The base class reads applicationConfiguration to choose screens and features, so this
        // selects the SytetixMe activity classes.
        applicationConfiguration = new SytetixMeAppInfo();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.SytetixCoreApp#managePinLockScreen(android.content
     * .Context, com.library.voaltecoreui.app.SytetixCoreConstants.PinLockActions)
     */
    @Override
    public void managePinLockScreen(Context context, SytetixCoreConstants.PinLockActions lastPinLockActionValue) {
        SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences
                .getSharedPreferences();
        if (showPinLock()) {
            // The action requested by the caller is kept unless no pin has been stored, which is
            // marked by the -1 default.
            SytetixCoreConstants.PinLockActions pinAction = lastPinLockActionValue;
            int pinLockSetState = sharedPreferences.getInt("sytetixPinLock", -1);
            // No pin stored yet, so the pin has to be configured first
            if (pinLockSetState == -1) {
                pinAction = SytetixCoreConstants.PinLockActions.INITIAL_PIN_CONFIG;
            }
            Intent intent = new Intent(context, PinLockActivity.class);
            intent.putExtra("sytetixExtraPinLockState", pinAction);
            // This flag is needed because context may be a non-activity context, such as the
            // application, and Android refuses to start an activity from one without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // The flag is cleared whether or not the lock was shown, so the auto-login branch in
        // showPinLock can only apply on the first call.
        showPinOnAutoLogin = false;
    }

    /**
     * Method to show pin lock
     *
     * @return true if pin lock should be activated else false
     */
    private boolean showPinLock() {
        SytetixCoreSharedPreferences sharedPreferences = SytetixCoreSharedPreferences
                .getSharedPreferences();
        boolean showPinLock = false;
        // The checks run in order. With no pin configured, there is never a lock. With a secure
        // device lock and the bypass preference, which defaults to true, there is no lock either.
        // Otherwise the auto-login or idle-time rule decides.
        if (!sharedPreferences
                .getBoolean("SytetixHasPinLock", false)) {
            Logger.debug(SOURCE, "Pin lock not configured");
        } else if (keyguardManager.isKeyguardSecure()
                && sharedPreferences.getBoolean("VoaltebypassAppPin", true)) {
            Logger.debug(SOURCE, "Bypass App Pin for Device Pin");
        } else {
            if (showPinOnAutoLogin && isAutoLoggedIn()) {
                showPinLock = true;
            } else {
                long screenOffTime = sharedPreferences.getLong(
                        "SytetixScreenOffTime", 0);
                // Idle minutes are converted to milliseconds, so 5 minutes becomes 300000.
                long pinLockIdleTime = sharedPreferences.getInt(
                        "SytetixPinLockIdleTime", 0)
                        * 60 * 1000;
                // A value of 0 means the app is in the foreground, so there is no lock. For
                // example, with 5 idle minutes, 6 minutes in the background gives 360000 >=
                // 300000, and the lock shows. An idle time of 0 locks after any positive off time.
                // The crash marker 1 makes the elapsed time huge, so it always locks.
                if (screenOffTime > 0) {
                    if (System.currentTimeMillis() - screenOffTime >= pinLockIdleTime) {
                        showPinLock = true;
                    }
                }
            }
        }
        return showPinLock;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.SytetixCoreApp#inForeground(java.lang.Class)
     */
    @Override
    protected void inForeground(Class activityClass) {
        // PinLockActivity is skipped, so showing or hiding the lock screen itself neither resets
        // nor restarts the idle clock.
        if (!activityClass.getCanonicalName()
                .equals(PinLockActivity.class.getCanonicalName())) {
            // The handler was built with the application object, so the write runs after this
            // callback returns, on that thread's looper.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    SytetixCoreSharedPreferences.getSharedPreferences().commitLong(
                            "SytetixScreenOffTime", 0);
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.SytetixCoreApp#inBackground(java.lang.Class)
     */
    @Override
    protected void inBackground(Class activityClass) {
        if (!activityClass.getCanonicalName()
                .equals(PinLockActivity.class.getCanonicalName())) {
            // The background time written here is what showPinLock later subtracts from the
            // current time.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    SytetixCoreSharedPreferences.getSharedPreferences().commitLong(
                            "SytetixScreenOffTime", System.currentTimeMillis());
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.library.voaltecoreui.app.SytetixCoreApp#manageUncaughtException(java
     * .lang.Thread, java.lang.Throwable)
     */
    @Override
    protected void manageUncaughtException(Thread thread, Throwable ex) {
        // This can run for a crash on any thread. It reads the same key that inBackground and
        // inForeground write.
        long screenOffTime = SytetixCoreSharedPreferences.getSharedPreferences().getLong(
                "SytetixScreenOffTime", 0);
        // Only a non-positive value is rewritten, to 1 as after a device boot, so the lock is due
        // after restart; a stored background time is kept, so the idle check still applies after
        // the crash.
        if (screenOffTime <= 0) {
            SytetixCoreSharedPreferences.getSharedPreferences().commitLong(
                    "SytetixScreenOffTime", 1L);
        }
    }

    /**
     * The gcm registration receiver.
     */
    private BroadcastReceiver gcmRegistrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A status of 0 means success. A missing extra gives the -1 default and is treated as
            // an error.
            if (intent.getIntExtra("com.sytetix.library.extraGcmRegistrationStatus", -1) == 0) {
                Toast.makeText(getApplicationContext(), R.string.gcm_register_scuccess,
                        Toast.LENGTH_LONG).show();
                Logger.info(SOURCE, "The GCM registration id is: "
                        + intent.getStringExtra("com.sytetix.library.extraGcmRegistrationId"));
            } else {
                // The numeric status is formatted into the error string resource, so the user sees
                // the failing code.
                Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.gcm_register_error,
                                intent.getIntExtra("com.sytetix.library.extraGcmRegistrationStatus", -1)),
                        Toast.LENGTH_LONG).show();
            }
        }

    };

}
