/*
 * Base for observers; subclasses implement notifyEvent to receive events.
 */
package com.sytetix.library.events;

public abstract class SytetixEventObserver extends ISytetixEventObserver.Stub {

    public SytetixEventObserver() {
        super();
    }
}
