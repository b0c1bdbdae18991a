/*
 * Adds a success-flag callback for quick messages to LoginStateListener's notify flag and timeout.
 */
package com.sytetix.service.communication.framework.rest.listeners;

public abstract class QuickMessageListener extends LoginStateListener {
    abstract public void onQuickMessageReceived(boolean success);
}
