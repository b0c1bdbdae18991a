/*
 * Keeps a process-wide registry of event proxies by name and fans each posted event out to all of
 * them. Proxies add themselves from their constructor through registerProxy. getInstance creates
 * the singleton and its INTERNAL proxy on first use. The proxies map is the shared state, guarded
 * by its own monitor; each proxy then filters and queues the event on its own side.
 */
package com.sytetix.service.notificationsevents;

import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service-side hub of the SytetixEvents. Every client that binds the event service gets a
 * SytetixEventServiceProxy, registered here under its name; a posted event goes to every proxy,
 * which delivers it to its observers of the event's category.
 * <p>
 * A proxy named "INTERNAL" always exists: the login code drops its queued events
 * (getProxy("INTERNAL").removeAllEvents()) when a new connection starts.
 * </p>
 */
public class SytetixEventManager {

    private static final String SOURCE = SytetixEventManager.class.getSimpleName();

    private static final String INTERNAL_PROXY_NAME = "INTERNAL";

    /**
     * Set once by getInstance and never cleared.
     */
    private static SytetixEventManager sInstance;

    private final Map<String, SytetixEventServiceProxy> proxies = new HashMap<String, SytetixEventServiceProxy>();

    private SytetixEventManager() {
    }

    public static synchronized SytetixEventManager getInstance() {
        // getInstance is synchronized so two first callers cannot each create a manager with its
        // own INTERNAL proxy.
        if (sInstance == null) {
            sInstance = new SytetixEventManager();
            // Registers itself; created after sInstance is set so the proxy sees this manager.
            new SytetixEventServiceProxy(INTERNAL_PROXY_NAME, sInstance);
        }
        return sInstance;
    }

    /**
     * The proxy registered under the name, or null.
     */
    public SytetixEventServiceProxy getProxy(String name) {
        synchronized (proxies) {
            return proxies.get(name);
        }
    }

    /**
     * Called by the proxy's constructor. A proxy registered under a name already in use replaces
     * the earlier one.
     */
    void registerProxy(String name, SytetixEventServiceProxy proxy) {
        synchronized (proxies) {
            // put overwrites, so the replaced proxy stops receiving events, though it keeps its
            // observers and any dispatcher thread it started.
            proxies.put(name, proxy);
        }
        Logger.debug(SOURCE, "registerProxy() " + name);
    }

    /**
     * Queues the event on every proxy for the observers of its category. A proxy that still has
     * an equal event waiting does not queue it again.
     */
    public void postUniqueEvent(SytetixEvent event) {
        List<SytetixEventServiceProxy> targets;
        synchronized (proxies) {
            // Copied under the lock and delivered outside it. A proxy registering meanwhile cannot
            // disturb the loop, and no proxy's own lock is taken while proxies is held.
            targets = new ArrayList<SytetixEventServiceProxy>(proxies.values());
        }
        Logger.debug(SOURCE, "postUniqueEvent() " + event.getEventCode() + " category " + event.getCategory());
        for (SytetixEventServiceProxy proxy : targets) {
            proxy.postUniqueEvent(event);
        }
    }
}
