/*
 * Callback signalled with no arguments when a call's state changes.
 */
package com.library.voaltecoreui.listeners;

public interface CallStateListener {
	public void onCallStateChanged();
}
