/*
 * Implements the binder-side event service for one client: observers subscribe by category, the
 * manager posts events, and a lazily started daemon thread delivers them. postUniqueEvent filters
 * and queues under lock, then wakes the dispatcher with notifyAll. dispatchEvents waits on the
 * same lock, takes the oldest event, snapshots the category's observers, and calls them outside
 * the lock. The observer maps and the queue share the one lock object, but the binder calls to
 * observers run without it. A slow observer therefore holds up only later deliveries, never
 * subscribe or post.
 */
package com.sytetix.service.notificationsevents;

import android.os.IBinder;
import android.os.RemoteException;

import com.sytetix.library.events.ISytetixEventObserver;
import com.sytetix.library.events.ISytetixEventService;
import com.sytetix.library.events.SytetixEvent;
import com.sytetix.library.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The event service of one client (the binder returned for ISytetixEventService): its observers
 * subscribe per category, and the events the manager posts are delivered to them in order on the
 * proxy's own thread, so posting never waits for an observer.
 * <p>
 * An event is queued only when some observer is subscribed to its category, and not when an
 * equal event is still waiting. An observer whose binder is gone is dropped.
 * </p>
 */
public class SytetixEventServiceProxy extends ISytetixEventService.Stub {

    private static final String SOURCE = SytetixEventServiceProxy.class.getSimpleName();

    private final String name;

    /**
     * Observers by category, then by the key subscribe returned. Guarded by lock.
     */
    private final Map<Integer, Map<Integer, ISytetixEventObserver>> observers =
            new HashMap<Integer, Map<Integer, ISytetixEventObserver>>();

    /**
     * Events waiting for delivery, oldest first. Guarded by lock.
     */
    private final LinkedList<SytetixEvent> pendingEvents = new LinkedList<SytetixEvent>();

    private final Object lock = new Object();

    /**
     * The key of each observer, by its binder: one observer subscribed to several categories has
     * one key, which unsubscribes it from any of them. Guarded by lock.
     */
    private final Map<IBinder, Integer> observerKeys = new HashMap<IBinder, Integer>();

    /**
     * Keys start at 1 and only grow. A binder keeps its key across unsubscribes, because
     * observerKeys is never trimmed.
     */
    private int nextObserverKey = 1;

    /**
     * Created by the first queued event, then runs for the life of the process; guarded by lock.
     */
    private Thread dispatcher;

    public SytetixEventServiceProxy(String name, SytetixEventManager manager) {
        this.name = name;
        manager.registerProxy(name, this);
    }

    /**
     * @return the observer's key, which unsubscribes it from a category
     */
    @Override
    public int subscribe(int category, ISytetixEventObserver observer) {
        synchronized (lock) {
            Map<Integer, ISytetixEventObserver> categoryObservers = observers.get(category);
            if (categoryObservers == null) {
                // LinkedHashMap keeps subscription order, so the observers of a category are
                // notified in the order they first subscribed.
                categoryObservers = new LinkedHashMap<Integer, ISytetixEventObserver>();
                observers.put(category, categoryObservers);
            }
            // Keyed by the binder, not the proxy object, so a remote observer arriving through a
            // new proxy object still gets its old key. Subscribing it to category 3 and then 5
            // returns 1 both times, and unsubscribe(3, 1) leaves it on 5.
            Integer key = observerKeys.get(observer.asBinder());
            if (key == null) {
                key = nextObserverKey++;
                observerKeys.put(observer.asBinder(), key);
            }
            // Subscribing the same observer twice to one category replaces its entry, so it is
            // notified once.
            categoryObservers.put(key, observer);
            Logger.debug(SOURCE, name + " subscribe() category " + category + " key " + key);
            return key;
        }
    }

    @Override
    public void unsubscribe(int category, int observerKey) {
        synchronized (lock) {
            Map<Integer, ISytetixEventObserver> categoryObservers = observers.get(category);
            if (categoryObservers != null) {
                // An unknown category or key is ignored, and the category's map is kept even when
                // it becomes empty.
                categoryObservers.remove(observerKey);
            }
        }
        Logger.debug(SOURCE, name + " unsubscribe() category " + category + " key " + observerKey);
    }

    /**
     * Drops the events not delivered yet.
     */
    public void removeAllEvents() {
        synchronized (lock) {
            // Only the queue is cleared; an event the dispatcher has already taken is still
            // delivered.
            pendingEvents.clear();
        }
        Logger.debug(SOURCE, name + " removeAllEvents()");
    }

    void postUniqueEvent(SytetixEvent event) {
        synchronized (lock) {
            Map<Integer, ISytetixEventObserver> categoryObservers = observers.get(event.getCategory());
            // With no observer for the category the event is dropped now, not kept for a later
            // subscriber.
            if (categoryObservers == null || categoryObservers.isEmpty()) {
                return;
            }
            // Compared with SytetixEvent.equals, and only against events still waiting, so an
            // event being delivered does not stop an equal one from being queued again.
            if (pendingEvents.contains(event)) {
                Logger.debug(SOURCE, name + " postUniqueEvent() already queued " + event.getEventCode());
                return;
            }
            pendingEvents.add(event);
            if (dispatcher == null) {
                dispatcher = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvents();
                    }
                }, SOURCE + " " + name);
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
            // Wakes the dispatcher if it is waiting on an empty queue.
            lock.notifyAll();
        }
    }

    private void dispatchEvents() {
        while (true) {
            SytetixEvent event;
            List<Map.Entry<Integer, ISytetixEventObserver>> targets;
            synchronized (lock) {
                // A loop, not an if, so a spurious wakeup or an interrupt goes back to waiting
                // while the queue is empty.
                while (pendingEvents.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.exception(SOURCE, e);
                    }
                }
                event = pendingEvents.removeFirst();
                Map<Integer, ISytetixEventObserver> categoryObservers = observers.get(event.getCategory());
                if (categoryObservers == null) {
                    // Observers may have unsubscribed after the event was queued; with the
                    // category gone, the event is dropped. An emptied map gives an empty target
                    // list with the same effect.
                    continue;
                }
                // A snapshot, so subscribe and unsubscribe can change the map while the observers
                // are being called.
                targets = new ArrayList<Map.Entry<Integer, ISytetixEventObserver>>(categoryObservers.entrySet());
            }
            for (Map.Entry<Integer, ISytetixEventObserver> target : targets) {
                try {
                    target.getValue().notifyEvent(event);
                } catch (RemoteException e) {
                    Logger.exception(SOURCE, e);
                    // The observer is removed from this event's category only; it stays in other
                    // categories until a delivery there fails too.
                    unsubscribe(event.getCategory(), target.getKey());
                } catch (RuntimeException e) {
                    // A runtime failure in one observer is logged and neither stops delivery to
                    // the rest nor ends the thread.
                    Logger.exception(SOURCE, e);
                }
            }
        }
    }
}
