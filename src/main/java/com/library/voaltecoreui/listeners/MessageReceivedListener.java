package com.library.voaltecoreui.listeners;

import com.sytetix.library.beans.SytetixMessage;

/**
 * Each callback receives a SytetixMessage, each for a different kind of event.
 */
public interface MessageReceivedListener {
	public void onMessageReceived(SytetixMessage msg);
	public void onMessageWaitReceived(SytetixMessage msg);
	public void onReadReceiptReceived(SytetixMessage msg);
	public void onReceiptReceived(SytetixMessage msg);

}
