package com.sytetix.service.communication.xmpp.listeners;

/**
 * Callbacks through which the owner of the XMPP connection learns how the session ended.
 */
public interface XmppDisconnectListener {

    void onDisconnected(boolean force_by_user, boolean hasResume, int reason);

    void onWrongClient();

    void onDeviceSwitched();

}
