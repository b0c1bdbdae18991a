/*
 * Keeps the device reachable in the background by holding a Wi-Fi lock and a partial CPU wake
 * lock, and shouldReconnectInBackground always answers true. aquireLocks creates each lock on
 * first use and acquires it if not held. releaseLocks releases both and drops them, so the next
 * acquire creates fresh locks.
 */
package com.sytetix.service.configuration;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.sytetix.sip.api.network.AbstractNetworkConfig;

public class EnableLocksConfiguration extends AbstractConfiguration {
    private static final String SOURCE = EnableLocksConfiguration.class.getSimpleName();

    private final static String WIFI_WAKELOCK_NAME = "WIFIWAKELOCK";

    private final static String CPU_WAKELOCK_NAME = "CPUWAKELOCK";

    private WifiManager.WifiLock wifiLock;

    private PowerManager.WakeLock powerLock;

    /**
     * The delay is only stored in the base; nothing in this class reads it.
     */
    public EnableLocksConfiguration(Context context, long delaytime, AbstractNetworkConfig networkConfig) {
        super(context, delaytime, networkConfig);
    }

    public EnableLocksConfiguration(Context context,AbstractNetworkConfig networkConfig) {
        super(context, 0,networkConfig);
    }

    @Override
    public boolean shouldReconnectInBackground() {
        return true;
    }

    @Override
    public void aquireLocks() {
        super.aquireLocks();

        if (wifiLock == null) {
            Logger.debug(SOURCE, ">> createWakeLock() wl ");
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // networkConfig must be non-null here, because it supplies the Wi-Fi lock type.
            wifiLock = manager.createWifiLock(networkConfig.getWifiLockType(),WIFI_WAKELOCK_NAME);
        }
        // The isHeld check makes repeated calls acquire once, which matters because Android locks
        // are reference-counted by default and would need one release per acquire.
        if (wifiLock != null && !wifiLock.isHeld()) {
            Logger.debug(SOURCE, ">> createWakeLock() wl acquired");
            wifiLock.acquire();
        }

        if (powerLock == null) {
            Logger.trace(SOURCE, ">> createWakeLock() wakelock ");
            PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            powerLock = pwrm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_WAKELOCK_NAME);

        }
        if (powerLock != null && !powerLock.isHeld()) {
            Logger.debug(SOURCE, ">> createWakeLock() wakelock acquired");
            powerLock.acquire();
        }
    }

    @Override
    public void releaseLocks() {
        super.releaseLocks();

        Logger.debug(SOURCE, ">> releaseWakeLock() wifilock " + wifiLock);

        // Each lock is released once and then set to null. A call without an earlier acquire finds
        // both null and does nothing.
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        Logger.debug(SOURCE, ">> releaseWakeLock() wakelock " + powerLock);

        if (powerLock != null) {
            powerLock.release();
            powerLock = null;
        }
    }


}
