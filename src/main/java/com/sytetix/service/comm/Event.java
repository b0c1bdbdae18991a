/*
 * Pairs an EventType with an untyped payload, so RequestManager can hand the same kind of object
 * to every listener.
 */
package com.sytetix.service.comm;

/**
 * What RequestManager dispatches to its listeners: the type the listeners registered for and the
 * data that goes with it, a Response for request results or a Boolean for connectivity changes.
 * Listeners cast the data to what they expect for the type.
 */
public class Event {

    private final EventType eventType;
    /**
     * Typed as Object, so a listener that casts to the wrong type fails only at run time, with
     * ClassCastException.
     */
    private final Object data;

    public Event(EventType eventType, Object data) {
        this.eventType = eventType;
        this.data = data;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * Null when a request was resolved without a response, as XMPP requests are.
     */
    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Event{" +
                "eventType=" + eventType +
                ", data=" + data +
                '}';
    }
}
