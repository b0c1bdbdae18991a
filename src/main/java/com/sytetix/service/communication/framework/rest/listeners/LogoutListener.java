/*
 * Declares one callback reporting whether a logout response signalled success.
 */
package com.sytetix.service.communication.framework.rest.listeners;

public interface LogoutListener {
    void logoutResponseReceived(boolean success);
}
