/*
 * Base for XMPP requests: subclasses build their stanza in prepareRequest and react to the reply
 * in handleResponse.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.service.comm.EventType;
import com.sytetix.service.communication.framework.Request;

public abstract class XMPPRequest extends Request {

    protected Stanza stanza;

    protected AccountConnection state;

    public XMPPRequest(EventType type) {
        super(type);
    }

    public void initAckTimer() {
    }

    public abstract void prepareRequest();

    public abstract void handleResponse(Stanza stanza, AccountConnection state);

    /**
     * Returns the stanza, building it on first access.
     */
    public Stanza getStanza() {
        // Builds only while the field is null, so later calls return the same stanza and id. A
        // prepareRequest that leaves it null runs again on every call.
        if (stanza == null) {
            prepareRequest();
        }
        return stanza;
    }

    public AccountConnection getState() {
        return state;
    }

}
