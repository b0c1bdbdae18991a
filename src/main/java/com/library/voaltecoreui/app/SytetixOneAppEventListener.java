package com.library.voaltecoreui.app;

import com.sytetix.library.events.SytetixEventObserver;

/**
 * Each listener registered through connect is notified once and then dropped.
 */
public abstract class SytetixOneAppEventListener extends SytetixEventObserver {
    /**
     * Indicates that whether the SytetixEventService successfully connected or not
     * @param isConnected indicates whether the SytetixEventService successfully connected
     */
    public abstract void onSytetixEventManagerConnected(boolean isConnected);
}
