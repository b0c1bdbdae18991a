/*
 * Reacts to system broadcasts by keeping the background service running and by working out whether
 * a usable network connection exists. onReceive first scans the running services for the service
 * class and restarts it if absent. For one application type, the restart waits on a sticky marker
 * broadcast that a helper below both sends and queries. Wi-Fi supplicant disconnects and
 * connectivity changes then recompute the static hasInternet flag and push it to every registered
 * ConnectionListener. When the XMPP resolver exists, they also publish a CONNECTIVITY_CHANGED
 * event through the RequestManager held in ServiceRegistry.
 */
package com.sytetix.service.communication.framework.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sytetix.library.SytetixLibraryConstants;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.ServicePreferencesManager;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.comm.Event;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;
import com.sytetix.service.listeners.ConnectionListener;
import com.sytetix.service.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class IntentReceiver extends BroadcastReceiver {
    private static final String SOURCE = IntentReceiver.class.getSimpleName();
    /**
     * Static, so registrations outlive each receiver instance that the system creates per
     * broadcast.
     */
    private static final List<ConnectionListener>listeners = new ArrayList<ConnectionListener>();

    /**
     * Shared connectivity flag, written before the listeners are called in both network branches.
     */
    public static boolean hasInternet = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no action are ignored completely, including the service restart check.
        if (null != intent && null != intent.getAction()) {
            ServicePreferencesManager servicePreferencesManager = new ServicePreferencesManager(context);
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isServiceRunning = false;

            // Inspects at most 100 running services and compares class names ignoring case.
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(100);
            for (ActivityManager.RunningServiceInfo service : list) {
                if (service.service.getClassName().equalsIgnoreCase("com.sytetix.service.SytetixService")) {
                    Logger.debug(SOURCE, "Network notification onReceive() > SERVICE IS RUNNING");
                    isServiceRunning = true;
                    break;
                }
            }

            // Runs on every broadcast, so boot and package-replaced markers are sent whatever the
            // application type, even though only one type uses the result.
            boolean allowToStartService = cernerCheckStartService(context, intent);

            final boolean isCernerApplication;
            // Only the application type stored under this preference waits for the marker; every
            // other type restarts the service unconditionally.
            if (servicePreferencesManager.getInt("key_preferences_application_type") == SytetixLibraryConstants.APPLICATION_CERNER) {
                isCernerApplication = true;
            } else {
                isCernerApplication = false;
            }

            if (!isServiceRunning) {
                Intent restartService = new Intent(context, SytetixService.class);
                if (!isCernerApplication) {
                    Logger.debug(SOURCE, "Network notification onReceive() > RESTART SYTETIX SERVICE");
                    context.startService(restartService);
                } else {
                    if (allowToStartService) {
                        Logger.debug(SOURCE, "Network notification onReceive() > RESTART CERNER SYTETIX SERVICE");
                        context.startService(restartService);
                    }
                }
            }

            Logger.trace(SOURCE, "Network notification >> onReceive(): " + intent.getAction());

            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                SupplicantState supState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Logger.info(SOURCE, "Network notification onReceive() android.net.wifi.supplicant.STATE_CHANGE: " +  supState.name());

                // Only a disconnect is acted on; other supplicant states are just logged.
                if (supState.equals(SupplicantState.DISCONNECTED)) {
                    // A missing service context ends the whole onReceive call, so the connectivity
                    // branch below is skipped too.
                    if (SytetixService.getContext() == null) {
                        Logger.debug(SOURCE, "Network notification onReceive() > Context: null & service not started");
                        return;
                    }
                    // Without the XMPP resolver this branch changes nothing: hasInternet, the
                    // listeners and the event stay untouched.
                    if (XMPPRequestResolver.getInstance() != null) {
                        boolean connectionConnected = false;
                        ConnectivityManager conMan = (ConnectivityManager) SytetixService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        final NetworkInfo mobileNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo.State mobile = null;

                        if (mobileNetworkInfo != null) {
                            mobile = mobileNetworkInfo.getState();
                        }
                        Logger.debug(SOURCE, "mobile state = " + mobile);
                        // After a Wi-Fi disconnect, mobile CONNECTED or CONNECTING counts only in
                        // the SYTETIX_ME mode; every other mode reports false even with mobile
                        // data up.
                        if (SytetixService.isPerformingAs() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME) {
                            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                                connectionConnected = true;
                            }
                        } else {
                            connectionConnected = false;
                        }
                        hasInternet = connectionConnected;
                        dispachEvent(connectionConnected);
                        Event event = new Event(ApplicationEvents.CONNECTIVITY_CHANGED, connectionConnected);
                        // getService throws RuntimeException when no RequestManager is registered.
                        RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
                        requestManager.publishEvent(event);
                    }

                }
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo wifiNetworkInfo;
                NetworkInfo.State wifi = null;
                Boolean connected = false;

                if (SytetixService.getContext() == null) {
                    Logger.debug(SOURCE, "Network notification onReceive() > Context: null & service not started");
                    return;
                }

                ConnectivityManager conMan = (ConnectivityManager) SytetixService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null connectivity manager ends onReceive with hasInternet unchanged.
                if (conMan == null) {
                    Logger.debug(SOURCE, "Network notification onReceive() > Could not access connectivity manager");
                    return;
                }
                wifiNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // Beyond the Wi-Fi state, the connection details fetched here are used only for
                // logging.
                if (wifiNetworkInfo != null) {
                    wifi = wifiNetworkInfo.getState();
                    WifiManager wifiMgr = (WifiManager) SytetixService.getContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

                    Logger.debug(SOURCE, "Network notification WiFi IP Address " + wifiInfo.getIpAddress());
                    Logger.trace(SOURCE, "Network notification >> onReceive() CONNECTIVITY_CHANGE" +
                            " wifiNetworkInfo: " + wifiInfo.toString()+" WiFi SSID: " + wifiInfo.getSSID() + " WiFI state: " + wifi.name());
                }

                final NetworkInfo mobileNetworkInfo;
                NetworkInfo.State mobile = null;

                mobileNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (mobileNetworkInfo != null) {
                    mobile = mobileNetworkInfo.getState();
                    Logger.debug(SOURCE, "Network notification WiFi IP Address " + NetworkUtils.getLocalIpAddress() + " Mobile state: " + mobile);
                }

                // In SYTETIX_ME mode a CONNECTED mobile network is enough; otherwise only
                // CONNECTED Wi-Fi counts. For example, another mode with mobile data only gives
                // false. CONNECTING does not count here, unlike in the supplicant branch.
                if (SytetixService.isPerformingAs() == SytetixLibraryConstants.APPLICATION_SYTETIX_ME && mobile != null && mobile == NetworkInfo.State.CONNECTED) {
                    connected = true;
                } else if (wifi == NetworkInfo.State.CONNECTED) {
                    connected = true;
                }
                Logger.trace(SOURCE, "Network notification >> onReceive() " + intent.getAction() + " connection " + connected);
                hasInternet = connected;
                dispachEvent(connected);

                // Unlike the supplicant branch, hasInternet and the listeners are updated even
                // without the resolver; only the event publication depends on it.
                if (XMPPRequestResolver.getInstance() != null) {
                    Event event = new Event(ApplicationEvents.CONNECTIVITY_CHANGED, connected);
                    RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
                    requestManager.publishEvent(event);
                }
            }
            Logger.trace(SOURCE, "Network notification << onReceive() " + intent.getAction());

        }

    }
    /**
     * Adds a listener only if an equal one is not already in the list, so repeated registration
     * does not cause duplicate callbacks.
     */
    public static synchronized void addConnectionListener(ConnectionListener listener){
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
    public static synchronized void removeConnectionListener(ConnectionListener listener){
        listeners.remove(listener);
    }

    /**
     * Calls every registered listener in registration order on the broadcast thread.
     */
    private void dispachEvent(boolean connection) {
        for(ConnectionListener connectionListener : listeners){
            connectionListener.onConnectionChange(connection);
        }
    }

    /**
     * Boot completion or a package replacement sends a sticky marker broadcast. The method then
     * reports whether any such marker currently exists.
     */
    private boolean cernerCheckStartService(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Logger.debug(SOURCE, "Cerner Boot completed");

            Intent bootCompleteIntent = new Intent("com.sytetix.library.cernerBootComplete");
            context.sendStickyBroadcast(bootCompleteIntent);
        }

        if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            Intent upgradeCompleteIntent = new Intent("com.sytetix.library.cernerBootComplete");
            context.sendStickyBroadcast(upgradeCompleteIntent);
        }

        // a registered sticky broadcast means boot or upgrade has completed
        IntentFilter queryIntentFilter = new IntentFilter("com.sytetix.library.cernerBootComplete");
        // registerReceiver with a null receiver registers nothing and returns the current sticky
        // intent matching the filter, or null. Sticky intents persist until removed or the device
        // restarts, so after the first marker every later check returns true.
        Intent stickIntent = context.registerReceiver(null, queryIntentFilter);

        return (stickIntent != null);

    }
}
