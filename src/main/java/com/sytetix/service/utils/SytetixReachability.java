package com.sytetix.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.communication.framework.util.HttpHelper;
import com.sytetix.service.listeners.ReachabilityListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class SytetixReachability check if the communication is possible with the server
 * Description:
 * SytetixReachability provides an easy and convenient way to determine whether or not the communication to
 * a host is possible.
 *
 * Be aware of not trusting this mechanism. Even if it says that communication
 * is possible, then the call to the desired method could still fail:
 * - if communication over a cellular data connection is needed. The user
 * has disabled access to EDGE for example.
 * - if the host name is resolved using a DynDNS service and the service is
 * temporarily not available.
 * - if workgroup users access a workgroup server that is disconnected from
 * the internet but provides name resolution.
 *
 *
 */
public class SytetixReachability {
    private static final String SOURCE = SytetixReachability.class.getSimpleName();
    /**
     * The single pending retry timer; a new check cancels it, so at most one retry is queued.
     */
    private static Timer scheduleReachability;
    /**
     * Only one check runs at a time; a request made while one is running is dropped.
     */
    private static boolean isRunning = false;
    private static final List < ReachabilityListener > listeners = new ArrayList < ReachabilityListener > ();
    /**
     * Delay in milliseconds before retrying after an IOException.
     */
    private static final long RETRY_DELAY = 5000;

    /** The is reachable.
     * ie is the server is Responding
     */
    public static boolean isReachable = true;

    private SytetixReachability() {

    }

    /**
     * Is reachable.
     *
     * @param context
     *            the context
     * @param server
     *            the server
     * @param port
     *            the port
     * @param isSecureConnection
     *            the is secure connection
     */
    public static void isReachable(Context context, String server, String port, boolean isSecureConnection) {
        // The flag reads false from the request until a check completes, even when this request is
        // dropped because a check is already running.
        isReachable = false;
        startReachabilityThread(context, server, port, isSecureConnection);
    }

    /**
     * Start reachability thread.
     *
     * @param context
     *            the context
     * @param server
     *            the server
     * @param port
     *            the port
     * @param isSecureConnection
     *            the is secure connection
     */
    private static void startReachabilityThread(final Context context, final String server, final String port, final boolean isSecureConnection) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean reachable = false;
                // A check started by a caller replaces any retry queued by an earlier failure.
                if (scheduleReachability != null) {
                    scheduleReachability.cancel();
                    scheduleReachability.purge();
                    scheduleReachability = null;
                }
                // With no connected network, no HTTP request is made, no retry is scheduled, and
                // listeners are told false.
                if (networkInfo != null && networkInfo.isConnected()) {
                    String urlString = null;
                    int resp = 0;
                    try {
                        urlString = HttpHelper.createtHttpBase(isSecureConnection, server, port);
                        Logger.debug(SOURCE, "Network notification SytetixReachability url = " + urlString);
                        URL url = new URL(urlString);
                        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                        urlc.setRequestProperty("Connection", "close");
                        urlc.setConnectTimeout(10000);
                        urlc.setReadTimeout(10000);
                        urlc.connect();
                        resp = urlc.getResponseCode();
                        Logger.debug(SOURCE, "Network notification SytetixReachability getResponseCode = " + resp);
                        // Any status from 200 to 599, errors included, means the server answered.
                        // Codes below 200, and -1 for a reply that is not valid HTTP, count as
                        // unreachable.
                        if ((resp >= 200 && resp < 600))
                            reachable = true;
                        else
                            reachable = false;
                    } catch (IOException e) {
                        // On an I/O failure, the running flag is cleared before scheduling so the
                        // retry can start. isReachable keeps its value and no event is dispatched.
                        Logger.exception(SOURCE, e);
                        // Retry later
                        scheduleReachability = new Timer();
                        TimerTask startReachability = new TimerTask() {
                            @Override
                            public void run() {
                                startReachabilityThread(context, server, port, isSecureConnection);
                            }
                        };
                        isRunning = false;
                        scheduleReachability.schedule(startReachability, RETRY_DELAY);
                        Logger.debug(SOURCE, "Network notification isReachable() IOException SytetixReachability.isReachable= " + isReachable);
                        return;
                    }
                } else {
                    Logger.debug(SOURCE, "Network notification isReachable() NetworkInfo not connected  ");
                }
                // Cleared before dispatch, so a listener may start a new check from its callback.
                isRunning = false;
                Logger.debug(SOURCE, "Network notification isReachable() reachable=" + reachable);
                isReachable = reachable;
                dispachEvent(isReachable);

            }

        };
        // A thread is built on every call but only started when no check is running.
        Thread t = new Thread(runnable);
        if (!isRunning) {
            Logger.debug(SOURCE, "Network notification isReachable() start thread");
            isRunning = true;
            t.start();
        } else {
            Logger.debug(SOURCE, "Network notification isReachable() already running");
        }
    }

    /**
     * Adds the reachability listener.
     *
     * @param listener
     *            the listener
     */
    public static synchronized void addReachabilityListener(ReachabilityListener listener) {
        // Duplicates are ignored, so a listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the reachability listener.
     *
     * @param listener
     *            the listener
     */
    public static synchronized void removeReachabilityListener(ReachabilityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Dispach event.
     *
     * @param isReachable
     *            the is reachable
     */
    private static void dispachEvent(boolean isReachable) {
        // Listeners are called on the check thread, not the caller's.
        for (ReachabilityListener listener: listeners) {
            listener.onReachabilityChange(isReachable);
        }
    }

}
