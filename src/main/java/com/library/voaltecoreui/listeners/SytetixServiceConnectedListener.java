/*
 * Callback signalled with no arguments once the service is connected.
 */
package com.library.voaltecoreui.listeners;

public interface SytetixServiceConnectedListener {
	public void connected();

}
