/*
 * Declares one callback, onError, which carries no details of the failure.
 */
package com.sytetix.service.communication.framework.rest.listeners;

public interface KeepAliveListener {
    void onError();
}
