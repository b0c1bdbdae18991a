package com.sytetix.service.communication.framework;

import com.sytetix.service.comm.EventType;

/**
 * Abstract class to represent when Modules wants to send a request
 */
public abstract class Request {
    private static int counter = 0;
    private long id;
    protected EventType eventType;
    /**
     * Stays 0, equal to Priority.NORMAL, until setPriority is called.
     */
    protected int priority;
    protected RequestState status;

    public Request(EventType eventType) {
        // Ids come from a static int counter shared by every request and start at 0. They are
        // distinct only when requests are built on one thread.
        this.id = counter++;
        this.eventType = eventType;
        this.status = RequestState.CREATED;
    }

    /**
     * Return the priority to use in the execution of the request
     *
     * @return Priority of the task
     */
    public int getPriority() {
        return priority;
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    public RequestState getStatus() {
        return status;
    }

    public void setState(RequestState status) {
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "Request{" +
                "id=" + id +
                ", eventType=" + eventType +
                '}';
    }
}
