/*
 * Sends the gateway a logout event for this device and reports the reply to a LogoutListener. The
 * device is named by ServiceHelper.getUniqueSerialNumber, read when the request is prepared. The
 * reply's type decides both what the listener hears and whether the connection moves to Logout.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.rest.listeners.LogoutListener;
import com.sytetix.service.utils.ServiceHelper;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs this device off the gateway (the counterpart of the device map). The reply completes the
 * logout: the listener learns whether the gateway accepted it, and after an accepted logout the
 * stream is closed.
 */
public class LogoutRequest extends XMPPRequest {

    private static final String SOURCE = LogoutRequest.class.getSimpleName();

    private final XmppAccount account;
    /**
     * Called once for each reply that reaches handleResponse, with true or false.
     */
    private final LogoutListener listener;

    public LogoutRequest(XmppAccount account, LogoutListener listener) {
        super(ApplicationEvents.LOGOUT_SUCCEDED);
        this.account = account;
        this.listener = listener;
    }

    @Override
    public void prepareRequest() {
        String xml = "<iq>"
                + "<event xmlns=\"wctpgw:event:logout\"><logout device_id=\""
                + ServiceHelper.getUniqueSerialNumber() + "\"/></event>"
                + "</iq>";
        List<Attribute> attributes = new ArrayList<Attribute>(3);
        attributes.add(new Attribute("type", null, "set"));
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        // Uses the same gateway address as the call requests: "wctpgw." followed by the account's
        // domain.
        attributes.add(new Attribute("to", null, "wctpgw." + account.getDomain()));
        stanza = new Stanza("iq", "", "", xml, attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        // Any type other than "result", a missing type included, counts as a refusal.
        boolean success = "result".equals(stanza.getAttributeValue("type"));
        Logger.debug(SOURCE, "handleResponse logout " + (success ? "accepted" : "refused: " + stanza.getXml()));
        // The listener hears the outcome before the connection state changes.
        listener.logoutResponseReceived(success);
        if (success) {
            // A refused logout leaves the connection in its current state.
            state.transition(AccountConnection.State.Logout);
        }
    }
}
