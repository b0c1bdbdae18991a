/*
 * Adds a success-flag callback for favorite data to LoginStateListener's notify flag and timeout.
 */
package com.sytetix.service.communication.framework.rest.listeners;

public abstract class PrivateDataListener extends LoginStateListener{
    abstract public void onFavoriteDataReceived(boolean success);
}
