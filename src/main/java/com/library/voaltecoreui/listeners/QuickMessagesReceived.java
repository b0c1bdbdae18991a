/*
 * Callback signalled with no arguments when quick messages are received.
 */
package com.library.voaltecoreui.listeners;

public interface QuickMessagesReceived {

	public void onQuickMessageReceived();

}
