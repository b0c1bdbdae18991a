/*
 * Callback contract for reporting a change in connection state as a single boolean.
 */
package com.sytetix.service.listeners;

public interface ConnectionListener {
	public void onConnectionChange(boolean isConnected);
}
