/*
 * Callback that receives, for an ejabberd server, its HTTP API support and whether it is a P2A
 * server.
 */
package com.sytetix.service.communication.xmpp.request;

import com.sytetix.service.communication.framework.rest.listeners.LoginStateListener;

public abstract class ServerFeaturesListener extends LoginStateListener {

    public abstract void onServerFeaturesReceived(boolean xHttpApis, boolean p2AServer);

}
