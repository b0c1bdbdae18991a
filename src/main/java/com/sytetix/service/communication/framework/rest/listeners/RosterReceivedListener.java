/*
 * Declares one callback reporting whether the roster was received successfully.
 */
package com.sytetix.service.communication.framework.rest.listeners;

public interface RosterReceivedListener {
    void onRosterReceived(boolean success);
}
