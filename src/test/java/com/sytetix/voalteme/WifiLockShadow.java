/*
 * Registered as a Robolectric shadow for WifiLock, it replaces only toString, building the text
 * from isHeld() so that a lock can be logged without reaching the missing binder.
 */
package com.sytetix.voalteme;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Android's part: Robolectric's WifiManager makes its Wi-Fi locks without the binder that WifiLock.toString locks on,
 * so a lock written into a log line (EnableLocksConfiguration.releaseLocks, at logout) throws there, where Android
 * prints the lock. Robolectric's lock, with a toString that says whether it is held.
 */
@Implements(WifiManager.WifiLock.class)
public class WifiLockShadow extends ShadowWifiManager.ShadowWifiLock {

    @Implementation
    @Override
    public String toString() {
        return "WifiLock{" + (isHeld() ? "held" : "released") + "}";
    }
}
