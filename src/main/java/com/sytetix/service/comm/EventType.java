/*
 * Creates event types with process-wide unique increasing ids from one synchronized counter.
 * EventType does not override equals, so instances compare by reference or by getId.
 */
package com.sytetix.service.comm;

public class EventType {
    // Declared before INTERNAL_DISPATCH so its initializer runs first and is not reset afterwards
    private static long nextID = 0;

    public static final EventType INTERNAL_DISPATCH = EventType.newEventType("INTERNAL");

    private long id;
    private String desc;

    private EventType(long id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    /**
     * The lock keeps two threads from reading the same counter value; the counter is incremented
     * before use, so ids start at 1.
     */
    public static synchronized EventType newEventType(String desc) {
        nextID++;
        return new EventType(nextID, desc);
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "EventType{" +
                "id=" + id +
                ", desc='" + desc + '\'' +
                '}';
    }
}
