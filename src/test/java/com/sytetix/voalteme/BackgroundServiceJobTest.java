/*
 * Starts a fresh server and sends the boot broadcast to an app with no screen. It checks through
 * the host's ActivityManager answers and start records that the service runs. It then logs in
 * through LoginJobTest's helpers and turns the network off and back on. Each phase polls server
 * and service state through host.runUntil.
 */
package com.sytetix.voalteme;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.sytetix.service.SytetixService;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: the background service. At boot the app's receivers start SytetixService before any screen is opened; with no
 * push services on the device the login maps the device without push; when the network goes away and comes back,
 * the connectivity receiver has the stored login checked and logged back in. (A service restarted with a stored login
 * after its process died can't be had in one JVM: the app's singletons outlive any stand-in for the process's death.
 * The keep-alive never runs in Sytetix Me: nothing gives key_preferences_server_tickle_timer a value above 0.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceJobTest {
    private final AppHost host = new AppHost();

    /**
     * Asks for at most 100 services and matches them by class name. The answer is the list AppHost
     * sets, so a service counts as running once it has been created.
     */
    static boolean running(Class<?> service) {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(100)) {
            if (info.service.getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsAtBootAndLogsBackInWhenTheNetworkReturns() throws Exception {
        // A fresh server, so an app from an earlier test in this JVM can't still be online with
        // it.
        StubServer server = AppHost.freshServer();
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue("the boot starts the service", host.runUntil(() -> running(SytetixService.class), 5000));
        // the app's process starts its service itself; the boot receiver asks for it too (no action: not a binding's)
        assertTrue(host.startedServices.stream().anyMatch(started -> started.getAction() == null
                && SytetixService.class.getName().equals(started.getComponent().getClassName())));
        // Read straight after the boot broadcast, before any login.
        assertEquals("the boot marks the screen as having been off", 1L, LoginJobTest.prefs().getLong("SytetixScreenOffTime", 0));

        LoginJobTest.loggedIn(host, "alice");
        assertEquals("no push services here: mapped without push", "none", server.pushNotificationType("alice"));
        // The session id is kept, so the test can later show that the reconnect reused it.
        String sid = server.sessionId("alice");

        host.network(false);
        // Both must hold together: the user is offline on the server, and the service state read
        // through LoginJobTest is other than 10001.
        assertTrue(host.screen(), host.runUntil(() -> !server.isOnline("alice") && LoginJobTest.serviceState() != 10001, 10000));

        host.network(true);
        // Coming back is given 30 s, against 10 s for going down.
        assertTrue(host.screen(), host.runUntil(() -> server.isOnline("alice") && LoginJobTest.serviceState() == 10001, 30000));
        assertTrue("the stored session was checked", server.sidChecks().contains(sid));
        assertEquals("the same session goes on", sid, server.sessionId("alice"));
        // The conversation list is still the top screen after the reconnect.
        assertTrue(host.top() instanceof TextListSytetixMeActivity);
    }
}
