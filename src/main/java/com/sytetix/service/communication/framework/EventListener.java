package com.sytetix.service.communication.framework;

import com.sytetix.service.comm.Event;

/**
 * Interface that all listeners should implement.
 * They will receive events until unregister
 */
public interface EventListener {
    /***
     * Receive an event. This call will be performed from the thread dispatching the request
     * @param e Event to notify
     */
	void onEvent(Event e);
}
