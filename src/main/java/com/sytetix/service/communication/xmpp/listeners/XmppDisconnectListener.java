/*
 * Callbacks for an XMPP session ending: a disconnect with reconnect and notification flags, a
 * wrong client, or a device switch.
 */
package com.sytetix.service.communication.xmpp.listeners;

public interface XmppDisconnectListener {

    void onDisconnected(boolean shouldReconnect, boolean sendDisconnectNotification, int reason);

    void onWrongClient();

    void onDeviceSwitched();

}
