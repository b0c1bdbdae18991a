/*
 * Builds a presence stanza for the resolver to send, from a presence id, a status text and the
 * service's capabilities verification string. prepareRequest assembles the body as a string: an
 * optional show element, a status element that is always present, and a caps element only when a
 * verification string exists. The offline presence id adds type="unavailable"; every other id
 * sends no type, which XMPP reads as available. handleResponse only logs, since a presence gets no
 * reply.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.beans.SytetixPresence;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts the user's presence, in the form the peers' PresenceHandler reads: {@code <show>}
 * "chat" for available or "dnd" for busy, the status text URL-encoded in {@code <status>}, and
 * the entity capabilities {@code <c ver="{verification string}"/>} so peers can look up what this
 * client supports. Offline is sent as an unavailable presence.
 */
public class PresenceRequest extends XMPPRequest {

    private static final String SOURCE = PresenceRequest.class.getSimpleName();

    private static final String CAPS_NODE = "http://code.google.com/p/xmppframework";

    private final String statusText;
    private final int presence;
    private final XmppAccount account;

    /**
     * @param statusText the user's status text, "" for none
     * @param presence   a SytetixPresence id
     * @param account    the account whose presence this is
     */
    public PresenceRequest(String statusText, int presence, XmppAccount account) {
        super(ApplicationEvents.PRESENCE_SENT);
        this.statusText = statusText;
        this.presence = presence;
        this.account = account;
    }

    @Override
    public void prepareRequest() {
        StringBuilder xml = new StringBuilder("<presence>");
        // An empty show, for a presence with no show value, leaves the element out.
        String show = SytetixPresence.getShow(presence);
        if (show.length() > 0) {
            xml.append("<show>").append(show).append("</show>");
        }
        // Written even for an empty or null text, as <status></status>. URL encoding runs first
        // and turns spaces into + and &, <, > and quotes into % escapes, so "in & out" goes out as
        // "in+%26+out".
        xml.append("<status>").append(XMLUtils.xmlEscape(encode(statusText))).append("</status>");
        String verificationString = SytetixService.getVerificationString();
        // Without a verification string the caps element is omitted, so peers cannot look up the
        // client's features from this presence.
        if (verificationString != null && verificationString.length() > 0) {
            xml.append("<c xmlns=\"http://jabber.org/protocol/caps\" hash=\"sha-1\" node=\"").append(CAPS_NODE)
                    .append("\" ver=\"").append(XMLUtils.xmlEscape(verificationString)).append("\"/>");
        }
        xml.append("</presence>");

        List<Attribute> attributes = new ArrayList<Attribute>(1);
        if (presence == SytetixPresence.OFFLINE.getPresenceId()) {
            attributes.add(new Attribute("type", null, "unavailable"));
        }
        stanza = new Stanza("presence", "", "", xml.toString(), attributes);
        Logger.debug(SOURCE, "prepareRequest " + (account == null ? "" : account.getFullJid() + " ") + stanza.getXml());
    }

    /**
     * A presence has no reply.
     */
    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        Logger.debug(SOURCE, "handleResponse " + stanza.getXml());
    }

    private static String encode(String text) {
        // A null status is sent as empty text.
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.exception(SOURCE, e);
            return text;
        }
    }
}
