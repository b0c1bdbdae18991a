/*
 * Builds an XMPP "iq" set request asking the subscriber service of a domain to drop every
 * subscription, using the fixed action "unsubscribe" with type "all". The stanza is built lazily
 * through getStanza in XMPPRequest, and the reply is not acted on.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

public class SytetixUnsubscribeAll extends XMPPRequest {

    private static final String SOURCE = SytetixUnsubscribeAll.class.getSimpleName();

    private String domain;


    public SytetixUnsubscribeAll(String domain) {
        // Reported under USER_SUBSCRIBE_RECIEVED, unlike SytetixSubscribe, which uses the unit
        // event.
        super(ApplicationEvents.USER_SUBSCRIBE_RECIEVED);

        this.domain = domain;
    }

    @Override
    public void prepareRequest() {
        // Same addressing as SytetixSubscribe: a fresh id per build, "subscriber." plus the
        // domain, and type "set".
        List<Attribute> attributes = new ArrayList(3);
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        attributes.add(new Attribute("to", null, "subscriber." + domain));
        attributes.add(new Attribute("type", null, "set"));
        StringBuilder content = new StringBuilder();
        content.append("<iq >");
        // No caller-supplied value goes into the body, so nothing here needs XML escaping.
        content.append("<scope xmlns=\"http://sytetix.com/" + "subscriber/scope\" action=\"unsubscribe\" type=\"all\"");
        content.append(" />");
        content.append("</iq>");
        stanza = new Stanza("iq", "", "", content.toString(), attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
    }

}
