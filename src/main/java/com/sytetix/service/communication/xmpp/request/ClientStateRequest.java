/*
 * Tells the server whether this client is active or inactive, through an iq set carrying a
 * presence passthrough element. The state is fixed at construction. prepareRequest addresses the
 * stanza to the account's domain with a new id from UidUtils. Nothing is done with the reply.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * updates client state - active or inactive
 */
public class ClientStateRequest extends XMPPRequest {
    private final static String SOURCE = ClientStateRequest.class.getSimpleName();
    private boolean activeState;
    private XmppAccount account;

    public ClientStateRequest(XmppAccount account, boolean activeState) {
        super(ApplicationEvents.ON_CLIENT_PRESENCE_STATE_RECEIVED);
        this.activeState = activeState;
        this.account = account;
    }

    @Override
    public void prepareRequest() {
        String stateString;

        // true maps to state="active" and false to state="inactive".
        if (activeState) {
            stateString = "active";
        } else stateString = "inactive";

        String xml = "<iq>"
                + "<pt xmlns=\"http://sytetix.com/protocol/presence_passthrough\" state=\"" + stateString + "\"/>"
                + "</iq>";

        List<Attribute> attributes = new ArrayList<Attribute>(3);
        attributes.add(new Attribute("type", null, "set"));
        // Unlike the alarm and device-map requests, this goes to the account domain itself, not to
        // its wctpgw subdomain.
        attributes.add(new Attribute("to", null, account.getDomain()));
        // A new id is taken here because this request is not answering an incoming iq.
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        stanza = new Stanza("iq", "", "", xml, attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
        Logger.debug(SOURCE, "PresencePT " + stateString);
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
    }


}
