/*
 * Base for handlers that each receive one parsed XMPP stanza through handle. Subclasses queue
 * outgoing requests through a RequestManager that is looked up from ServiceRegistry when each
 * handler instance is constructed. They also use an XmppAccount and a RestCommunicationManager,
 * and both stay null until their setters are called.
 */
package com.sytetix.service.communication.xmpp.handlers;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.rest.manager.RestCommunicationManager;
import com.sytetix.service.communication.framework.util.ServiceRegistry;

public abstract class AbstractXmppHandler {

    protected static final int NORMAL_BATTERY_STATE = 0;
    protected static final int LOW_BATTERY_STATE = 1;

    /**
     * Looked up once per instance at construction, not on each submit.
     */
    protected RequestManager requestManager = ServiceRegistry.getService(RequestManager.class);

    protected RestCommunicationManager restManager;
    protected XmppAccount xmppAccount;

    protected void submitRequest(Request request) {
        requestManager.submitRequest(request);
    }

    protected void setXmppAccount(XmppAccount xmppAccount) {
        this.xmppAccount = xmppAccount;
    }

    protected XmppAccount getXmppAccount() {
        return xmppAccount;
    }

    /**
     * Abstract method that will handle the given XMPP {@link Stanza}.
     * @param stanza The {@link Stanza} to handle.
     */
    public abstract void handle(Stanza stanza);

    public RestCommunicationManager getRestManager() {
        return restManager;
    }

    public void setRestManager(RestCommunicationManager restManager) {
        this.restManager = restManager;
    }
}
