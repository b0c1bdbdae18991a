package com.sytetix.service.communication.framework;

import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.Event;
import com.sytetix.service.comm.EventType;
import com.sytetix.service.communication.framework.util.ServiceRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager to be used by clients to interact with a Request interface
 *
 */
public class RequestManager {
    private static final String SOURCE = RequestManager.class.getSimpleName();

    /**
     * Guards both listener collections; every read and write of them takes this lock.
     */
    private final Object lock = new Object();
    // The HashMap implementation is not synchronized
    private final Map<EventType, List<EventListener>> typedListeners;
    // The ArrayList implementation is not synchronized.
    private final List<EventListener> generalListeners;
    protected ResolverFactory resolverFactory;
    protected ExecutionService executionService;

    /**
     * The resolver factory and execution service are fetched once here, so later registry changes
     * are not seen.
     */
    public RequestManager() {
        this.typedListeners = new HashMap<>();
        this.generalListeners = new ArrayList<>();
        this.resolverFactory = ServiceRegistry.getService(ResolverFactory.class);
        this.executionService = ServiceRegistry.getService(ExecutionService.class);
    }

    /**
     * Register listener for all events
     *
     * @param listener Listener to store
     */
    public void registerListener(EventListener listener) {
        synchronized (lock) {
            // Duplicates are kept, so a listener added twice receives each event twice;
            // unregistering removes one occurrence.
            generalListeners.add(listener);
        }
    }

    /**
     * Register listener for one type of event
     *
     * @param listener Listener to store
     * @param eventType Type of the event to register the listener
     */
    public void registerListener(EventListener listener, EventType eventType) {
        synchronized (lock) {
            List<EventListener> eventTypedListeners = typedListeners.get(eventType);
            if (eventTypedListeners == null) {
                eventTypedListeners = new ArrayList<>();
                // Lists are created on first use and stay in the map even after they are emptied.
                typedListeners.put(eventType , eventTypedListeners);
            }

            eventTypedListeners.add(listener);
        }
    }

    /**
     * Unregister the listener for all events
     *
     * @param listener Listener to remove
     */
    public void unregisterListener(EventListener listener) {
        synchronized (lock) {
            generalListeners.remove(listener);
        }
    }

    /**
     * Unregister listener for a given type
     *
     * @param listener Listener to remove
     * @param eventType Type of the event to unregister the listener
     */
    public void unregisterListener(EventListener listener, EventType eventType) {
        synchronized (lock) {
            List<EventListener> eventTypedListeners = typedListeners.get(eventType);
            if (eventTypedListeners != null) {
                eventTypedListeners.remove(listener);
            }
        }
    }

    /**
     * Submit request with default priority
     *
     * @param request Request to be resolved
     */
    public void submitRequest(Request request) {
        submitRequest(request, Priority.NORMAL);
    }

    /**
     * Submit request with the given priority
     *
     * @param request Request to be resolved
     * @param priority Priority for the request
     */
    public void submitRequest(Request request, int priority) {
        // Set before posting, so the state reads SUBMITTED even before the task runs.
        request.setState(RequestState.SUBMITTED);
        Task t = createRequestTask(request, priority);
        executionService.postTask(t);
    }

    /**
     * Resolve request synchronously
     *
     * @param request Request to be resolved
     * @return Response for the request
     */
    public Response submitRequestAndWait(Request request) {
        request.setState(RequestState.SUBMITTED);
        Task t = createRequestTask(request, Priority.NORMAL);
        // Runs on the calling thread; the execution service and the priority are bypassed.
        return t.execute();
    }

    /***
     *
     * Send an event through the request channel
     *
     * @param event Event to be sent
     */
    public void publishEvent(Event event) {
        publishEvent(event, Priority.NORMAL);
    }

    /***
     *
     * Send an event through the request channel
     *
     * @param event Event to be sent
     * @param priority Priority for the event
     */
    public void publishEvent(Event event, int priority) {
        Task t = createPublishEventTask(event, priority);
        executionService.postTask(t);
    }

    // Get all listeners for an event
    private List<EventListener> getAllListersFor(Event e) {
        synchronized (lock) {
            List<EventListener> eventTypedListeners = typedListeners.get(e.getEventType());
            List<EventListener> listeners;
            if (eventTypedListeners != null) {
                // Copying under the lock lets listeners run without holding it, so they may
                // register or unregister during dispatch. Typed listeners are notified before
                // general ones.
                listeners = new ArrayList<>(eventTypedListeners.size() + generalListeners.size());
                listeners.addAll(eventTypedListeners);
                listeners.addAll(generalListeners);
            } else {
                listeners = new ArrayList<>(generalListeners.size());
                listeners.addAll(generalListeners);
            }

            return listeners;
        }
    }

    // Dispatch and event to all listeners
    private void dispatchEvent(Event e) {
        List<EventListener> listeners = getAllListersFor(e);
        for (EventListener listener : listeners) {
            // Listeners run on whichever thread executes the task.
            listener.onEvent(e);
        }
    }

    // Create a task to dispatch the event
    private Task createPublishEventTask(final Event e, int priority) {
        Task task = new AbstractTask(priority) {
            @Override
            public Response execute() {
                dispatchEvent(e);
                // Published events have no response, so the task returns null.
                return null;
            }
        };

        task.setPriority(priority);
        return task;
    }

    // Create a self-execution task for resolving a request
    private Task createRequestTask(final Request request, int priority) {

        // Implementation of an anonymous class
        Task task = new AbstractTask(priority) {
            @Override
            public Response execute() {
                // Resolve the request by obtaining the corresponding resolver
                RequestResolver resolver = resolverFactory.getResolverFor(request);
                Logger.info(SOURCE, "createRequestTask() > Create new request task: " + (resolver == null ? "null" : resolver.getClass().getSimpleName()));

                Response response;

                // With no resolver the state stays SUBMITTED, no event is dispatched and null is
                // returned.
                if (resolver == null) {
                    response = null;
                } else {

                    request.setState(RequestState.RESOLVING);
                    try {
                        response = resolver.resolveRequest(request);
                        request.setState(RequestState.RESOLVED);
                        // Send the response to the listener
                        Event e = new Event(request.getEventType(), response);
                        dispatchEvent(e);
                        request.setState(RequestState.RESPONSE_DISPATCHED);
                    }catch(Exception e) {
                        // A listener that throws during the success dispatch also lands here, so
                        // listeners may then receive a second event carrying the error.
                        Logger.exception(SOURCE, e);

                        // Code -2 together with the caught exception reports a failure inside
                        // resolution or dispatch.
                        response = new Response(-2, request);
                        response.setInternalError(e);
                        // Send the response to the listener
                        Event event = new Event(request.getEventType(), response);
                        dispatchEvent(event);
                        request.setState(RequestState.RESPONSE_DISPATCHED);

                    }
                }
                return response;
            }
        };

        task.setPriority(priority);
        return task;
    }
}
