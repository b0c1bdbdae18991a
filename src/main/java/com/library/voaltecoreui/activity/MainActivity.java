/*
 * Abstract splash screen that waits for the communication service to connect, then routes to the
 * configured login or home screen and finishes. The subclass chooses the route through
 * shouldShowLoginScreen with the service state. If the service is already connected in onCreate,
 * routing happens at once. Otherwise the creation time is recorded, and connected() keeps the
 * splash on screen for at least 1000 ms. The unlock-screen service is started with the stored
 * pin-lock settings on create and again on resume.
 */
package com.library.voaltecoreui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.library.voaltecoreui.listeners.SytetixServiceConnectedListener;
import com.library.voaltecoreui.util.Helper;
import com.sytetix.library.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Initial Activity for Sytetix application
 */
public abstract class MainActivity extends Activity implements SytetixServiceConnectedListener {
    public static final String SOURCE = MainActivity.class.getSimpleName();

    /**
     * Intent extra key that carries the server value to the login screen; server is empty unless a
     * subclass sets it.
     */
    public static final String AUTOCONFIG_SERVER = "auto_config_server";

    /**
     * Stays 0 when the service was already connected at creation, which makes connected() ignore
     * later callbacks for this instance.
     */
    protected long creationTime;
    protected String server = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        SytetixCoreApp.getInstance().addSytetixServiceConnectedListener(this);
        // When the preferences are absent, the defaults are: no pin lock, idle time 0, and pin
        // bypass on.
        Helper.startUnlockScreenService(getApplicationContext(), SytetixCoreApp.getInstance().getConfiguration().getUnlockScreenService(),
                SytetixCoreSharedPreferences.getSharedPreferences().getBoolean("SytetixHasPinLock", false),
                SytetixCoreSharedPreferences.getSharedPreferences().getInt("SytetixPinLockIdleTime", 0),
                SytetixCoreSharedPreferences.getSharedPreferences().getBoolean("VoaltebypassAppPin", true));

        if (SytetixCoreApp.getInstance().getCommunicationService().isConnected()) {
            chooseNextStep();
        } else {
            creationTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        SytetixCoreApp.getInstance().removeSytetixServiceConnectedListener(this);
        super.onDestroy();
    }

    protected void chooseNextStep() {
        int serviceState = SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
        if (shouldShowLoginScreen(serviceState)) {
            showLoginScreen();
        } else {
            showHomeScreen();
        }

        // Finishing after starting the next screen takes the splash off the back stack.
        finish();
    }

    protected void showLoginScreen() {
        Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getLoginScreen());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AUTOCONFIG_SERVER, server);
        // Forwards the launch data URI so the next screen sees the same link.
        intent.setData(getIntent().getData());
        startActivity(intent);
    }

    protected void showHomeScreen() {
        Logger.setUserName(SytetixCoreApp.getInstance().getCommunicationService().getUsername());
        Intent intent = new Intent(this, SytetixCoreApp.getInstance().getConfiguration().getHomeScreen());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The decryption manager is started with the service's stored password before the home
        // screen opens.
        String password = SytetixCoreApp.getInstance().getCommunicationService().getPassword();
        SytetixCoreApp.getInstance().startDecryptionManager(password);

        int notificationType = getIntent().getIntExtra("sytetixExtraNotificationType", -1);
        // Notification extras are forwarded only when a type is present; the sender key and chat
        // ids follow only when a sender key exists.
        if (notificationType != -1) {
            intent.putExtra("sytetixExtraNotificationType", notificationType);
            CharSequence senderId = getIntent().getStringExtra("sytetixMyMessageKey");
            if (senderId != null) {
                intent.putExtra("sytetixMyMessageKey", senderId);
                intent.putExtra("sytetixMyChatIds", getIntent().getCharSequenceArrayListExtra("sytetixMyChatIds"));
            }
        }

        intent.setData(getIntent().getData());
        startActivity(intent);
    }

    @Override
    public void connected() {
        if (creationTime != 0) {
            // Example: connecting 400 ms after creation gives dif 400, so routing waits 600 ms
            // more; connecting at 1500 ms routes immediately.
            long dif = System.currentTimeMillis() - creationTime;
            if (dif >= 1000) {
                chooseNextStep();
            } else {
                // TimerTask runs on the Timer's own background thread, not the main thread.
                Timer goToNextScreenTimer = new Timer();
                TimerTask goToNextScreenTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        chooseNextStep();
                    }
                };

                // wait for the rest of the minimum splash time
                goToNextScreenTimer.schedule(goToNextScreenTimerTask, 1000 - dif);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the service is restarted only when the configuration names an unlock-screen
        // service.
        if (SytetixCoreApp.getInstance().getConfiguration().getUnlockScreenService() != null) {
            Helper.startUnlockScreenService(getApplicationContext(), SytetixCoreApp.getInstance().getConfiguration().getUnlockScreenService(),
                    SytetixCoreSharedPreferences.getSharedPreferences().getBoolean("SytetixHasPinLock", false),
                    SytetixCoreSharedPreferences.getSharedPreferences().getInt("SytetixPinLockIdleTime", 0),
                    SytetixCoreSharedPreferences.getSharedPreferences().getBoolean("VoaltebypassAppPin", true));
        }
    }

    protected abstract boolean shouldShowLoginScreen(int serviceState);
}
