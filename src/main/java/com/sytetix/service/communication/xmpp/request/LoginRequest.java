/*
 * Sends the jabber:iq:auth set for the account and moves the AccountConnection according to the
 * reply. prepareRequest builds the query from the account's jid, password and resource, gives it a
 * fresh id and addresses it to the account's domain. handleResponse decides the outcome from the
 * reply's type.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs the account in on an open stream with the non-SASL authentication query (jabber:iq:auth):
 * user name, password and resource. A result moves the connection to Login_Succeded; an error
 * fails it.
 */
public class LoginRequest extends XMPPRequest {

    private static final String SOURCE = LoginRequest.class.getSimpleName();

    /**
     * Read again on every prepareRequest, so the values the account holds at that moment are the
     * ones sent.
     */
    private final XmppAccount account;

    public LoginRequest(XmppAccount account) {
        super(ApplicationEvents.LOGIN_SUCCEDED);
        this.account = account;
    }

    @Override
    public void prepareRequest() {
        // jid and resource are stored escaped already (UICommunicationEngine.loginUser); the
        // password is plain text.
        String xml = "<iq>"
                + "<query xmlns=\"jabber:iq:auth\">"
                + "<username>" + account.getJid() + "</username>"
                + "<password>" + XMLUtils.xmlEscape(account.getPassword()) + "</password>"
                + "<resource>" + account.getResource() + "</resource>"
                + "</query>"
                + "</iq>";
        List<Attribute> attributes = new ArrayList<Attribute>(3);
        attributes.add(new Attribute("type", null, "set"));
        // A new id on each prepare; the server's reply carries this id.
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        attributes.add(new Attribute("to", null, account.getDomain()));
        stanza = new Stanza("iq", "", "", xml, attributes);
        Logger.debug(SOURCE, "prepareRequest login of " + account.getJid());
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        // Null when the reply has no type attribute.
        String type = stanza.getAttributeValue("type");
        Logger.debug(SOURCE, "handleResponse " + type + " for " + account.getJid());
        // Only "result" succeeds and only "error" fails; any other type, or none, leaves the
        // connection state unchanged.
        if ("result".equals(type)) {
            state.transition(AccountConnection.State.Login_Succeded);
        } else if ("error".equals(type)) {
            // The whole error stanza is logged so the server's reason can be seen.
            Logger.error(SOURCE, "Login refused for " + account.getJid() + ": " + stanza.getXml());
            state.transition(AccountConnection.State.Failed);
        }
    }
}
