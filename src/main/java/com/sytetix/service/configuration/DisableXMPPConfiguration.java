/*
 * Disconnects XMPP once the app has stayed in the background for delayTime milliseconds. Going to
 * the background takes a timed partial wake lock and schedules a task that closes the connection,
 * or defers the close while reconnecting. Returning to the foreground cancels pending tasks,
 * closes the connection if the delay already passed, publishes a connectivity event and clears the
 * deferred close. The timer thread and the caller share backgroundTime and the resolver captured
 * on each handleAppBackground call.
 */
package com.sytetix.service.configuration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.comm.Event;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.XMPPRequestResolver;

import java.util.Timer;
import java.util.TimerTask;

public class DisableXMPPConfiguration extends AbstractConfiguration {
    protected static final String SOURCE = DisableXMPPConfiguration.class.getSimpleName();

    private static final String CPU_WAKELOCK_NAME = "KEEP_CPU_AWAKE";

    /**
     * Time in milliseconds when the app went to the background; 0 means no pending disconnect. The
     * timer task and the foreground path both reset it.
     */
    private long backgroundTime = 0;
    private PowerManager.WakeLock wakeLock;
    /**
     * Extra milliseconds so the lock outlives the timer, e.g. delayTime 30000 holds it for 30500.
     */
    private long WAKE_LOCK_TIMEOUT_BUFFER = 500;
    /**
     * Replaced after each cancel, because a cancelled java.util.Timer can't schedule new tasks.
     */
    private Timer timer;
    private XMPPRequestResolver xmpp;

    public DisableXMPPConfiguration(Context context, long delaytime) {
        super(context, delaytime,null);
        Logger.info(SOURCE, " DisableXMPPConfiguration ");
        timer = new Timer();
        PowerManager pwrm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pwrm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_WAKELOCK_NAME);
    }

    @Override
    public boolean shouldReconnectInBackground() {

        // Before the first handleAppBackground call no resolver is known, so the answer is false.
        if (xmpp == null) {
            return false;
        }
        Logger.error(SOURCE, "should reconnect in background " + xmpp.isCloseOnReconnect());
        return xmpp.isCloseOnReconnect();
    }

    @Override
    public void handleAppBackground(boolean isInBackground, ConfigurationInterface configInterface) {

            super.handleAppBackground(isInBackground, configInterface);

            // Refreshed on every call, even when delayTime is 0 or less, so
            // shouldReconnectInBackground can use it.
            xmpp = configInterface.getXmpp();

            Logger.info(SOURCE, "Checking the XMPP disconnect delay time " + delayTime);

        // A delay of 0 or less turns off the timer, the wake lock and the foreground handling;
        // only the flag is stored.
        if(delayTime>0) {
            if (isInBackground == true) {
                Logger.info(SOURCE, "App is in background. Starting the disconnect timer & acquire wakelock for " + delayTime);
                // Releasing first keeps repeated background calls from stacking acquisitions; the
                // timed acquire then releases itself.
                if(wakeLock.isHeld()){
                    wakeLock.release();
                }

                // keep the CPU awake until the disconnect timer has fired
                wakeLock.acquire(delayTime + WAKE_LOCK_TIMEOUT_BUFFER);

                backgroundTime = System.currentTimeMillis();
                // Tasks from an earlier background call that were not cancelled stay queued on the
                // same timer.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        backgroundTime = 0;
                        AccountConnection.State state = xmpp.getConnectionState();
                        // In the Reconnect state the close goes through
                        // closeConnectionOnReconnect(true) rather than closeConnection.
                        if (state != AccountConnection.State.Reconnect) {
                            Logger.debug(SOURCE, "disconnect timer closeConnection ");
                            xmpp.closeConnection();
                        }else{
                            Logger.debug(SOURCE, "disconnect timer closeConnectionOnReconnect ");
                            xmpp.closeConnectionOnReconnect(true);
                        }
                    }
                }, delayTime);

            } else {
                Logger.info(SOURCE, "App is in foreground. Reconnecting if necessary");
                if(wakeLock.isHeld()){
                    wakeLock.release();
                }

                // Drops any disconnect task still pending, so a quick return to the foreground
                // keeps the connection.
                timer.cancel();
                timer.purge();
                timer = new Timer();

                // Covers a delay that passed without the task resetting backgroundTime, e.g. delay
                // 30000 and a return after 45000 closes here.
                if (backgroundTime > 0 && (System.currentTimeMillis() - backgroundTime) > delayTime) {

                    AccountConnection.State state = xmpp.getConnectionState();
                    if (state != AccountConnection.State.Reconnect) {
                        Logger.debug(SOURCE, " closeConnection ");
                        xmpp.closeConnection();
                    }

                }

                backgroundTime = 0;
                // Carries the current connectivity, published through the RequestManager found in
                // ServiceRegistry.
                Event event = new Event(ApplicationEvents.CONNECTIVITY_CHANGED, isNetworkConnected());

                RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);
                requestManager.publishEvent(event);

                // Clears any deferred close the timer task may have set while reconnecting.
                xmpp.closeConnectionOnReconnect(false);

            }
        }

    }

    /**
     * Uses SytetixService.sInstance rather than the stored context; true only when an active
     * network exists and is connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) SytetixService.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
