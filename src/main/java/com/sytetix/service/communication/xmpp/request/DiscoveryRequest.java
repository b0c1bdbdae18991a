/*
 * Asks a contact for its entity capabilities with a disco#info get, then checks and stores what
 * comes back. With a verification string, the query carries a node ending in "#" plus that string.
 * handleResponse takes the expected hash from after "#" in the reply's node, or from its ver
 * attribute, and compares it with a hash XEP115Hashing computes over the reply. A match stores the
 * parsed capabilities under the verification string unless a row already exists, and clears the
 * pending entry in PresenceHandler. A mismatch or error reply also clears entries, and a mismatch
 * from one specific client name moves the connection to Connected.
 */
package com.sytetix.service.communication.xmpp.request;

import android.database.Cursor;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.beans.SytetixUserCapabilities;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.xmpp.XEP115Hashing;
import com.sytetix.service.communication.xmpp.handlers.PresenceHandler;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixUserCapabilitiesDb;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;

public class DiscoveryRequest extends XMPPRequest {
    private final static String SOURCE = DiscoveryRequest.class.getSimpleName();
    /**
     * The hash this query asks about; an empty string means a plain query with no node.
     */
    private String verificationString;
    private String jid;
    private PresenceHandler presenceHandler;




    public DiscoveryRequest(String verificationString, String jid, PresenceHandler handler) {
        super(ApplicationEvents.DISCOVERY_SOLVED);
        this.jid = jid;
        this.verificationString = verificationString;
        presenceHandler = handler;

    }

    @Override
    public void prepareRequest() {
        String node = "";
        // An empty verification string leaves out the node attribute, so the query asks for the
        // entity's general features.
        if (!verificationString.equalsIgnoreCase("")) {
            node = " node='http://code.google.com/p/xmppframework#" + verificationString + "'";
        }

        String xml = "<iq>"
                + "<query xmlns=\"http://jabber.org/protocol/disco#info\"" + node + "/>"
                + "</iq>";
        List<Attribute> attributes = new ArrayList<Attribute>(3);
        attributes.add(new Attribute("type", null, "get"));
        attributes.add(new Attribute("to", null, jid));
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        stanza = new Stanza("iq", "", "", xml, attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        Logger.trace(SOURCE, ">> handleResponse()");
        String hash;
        try {
            // A reply with no child element has nothing to check and is dropped.
            if (stanza.getDocumentNode().getFirstChild() == null) {
                Logger.trace(SOURCE, "<< handleResponse()");
                return;
            }

            String node = "";
            if (stanza.getDocumentNode().getFirstChild().getAttributes().getNamedItem("node") != null)
                node = stanza.getDocumentNode().getFirstChild().getAttributes().getNamedItem("node").getNodeValue();

            String type = stanza.getDocumentNode().getAttributes().getNamedItem("type").getNodeValue();

            // For example, a node ending "#abc" gives hash "abc"; without "#" the ver attribute is
            // used, or "" when it is absent too.
            if (node.indexOf("#") != -1) {
                hash = node.substring(node.indexOf("#") + 1, node.length());
            } else {
                hash = stanza.getDocumentNode().getFirstChild().getAttributes().getNamedItem("ver") != null ? stanza.getDocumentNode().getFirstChild().getAttributes().getNamedItem("ver").getNodeValue() : "";
            }


            String fullJid = stanza.getDocumentNode().getAttributes().getNamedItem("from").getNodeValue();

            // The resource is stripped and the rest lowercased: "User@host/phone" gives
            // "user@host". A jid without "/" is kept as is, case included.
            String jid = fullJid.lastIndexOf("/") < 0 ? fullJid : fullJid.substring(0, fullJid.lastIndexOf("/")).toLowerCase();
            // Only result and error replies go on; "result" is matched case-sensitively, "error"
            // in any case.
            if (!type.equals("result") && !type.equalsIgnoreCase("error"))
                return;


            if (type.equalsIgnoreCase("error")) {

                NodeList nodes = stanza.getDocumentNode().getChildNodes();

                for (int i = 0; i < nodes.getLength(); i++) {
                    if ("error".equalsIgnoreCase(nodes.item(i).getLocalName())) {
                        // Only the error element's first child is checked. These two conditions
                        // drop the hash for this jid, since the contact cannot answer the query.
                        if ("service-unavailable".equalsIgnoreCase(nodes.item(i).getFirstChild().getLocalName()) || "feature-not-implemented".equalsIgnoreCase(nodes.item(i).getFirstChild().getLocalName())) {
                            presenceHandler.removeVerificationString(hash, jid);
                            return;
                        }

                    }
                }
                // Any other error removes only this verification string from the pending temporary
                // set, leaving the hash for a later query.
                presenceHandler.removeVerificationStringFromTemp(verificationString);
                return;
            }

            //Calculate hash. If hash is correct insert capabilities into DB
            String calculatedHash = XEP115Hashing.generateHash(stanza);
            Logger.debug(SOURCE, "handleResponse() > hash: " + hash + " calculated hash: " + calculatedHash);

            // The stored row is keyed by the verification string this request was made with, not
            // by the hash read from the reply.
            if (hash.equalsIgnoreCase(calculatedHash)) {
                Logger.debug(SOURCE, "handleResponse() > Insert in DB " + verificationString + " XML " + stanza.getXml());
                XEP115Hashing.parseCapabilities(stanza);
                String voip = Boolean.toString(XEP115Hashing.hasVoiceCapabilities());
                String receipts = Boolean.toString(XEP115Hashing.supportsReceipts());

                SytetixUserCapabilities capabilities = new SytetixUserCapabilities(verificationString, stanza.getXml(), verificationString);
                capabilities.setVoip(voip);
                capabilities.setSupportsReceipts(receipts);
                String client;
                client = XEP115Hashing.getClientName();
                capabilities.setSupportsChatStates(Boolean.toString(XEP115Hashing.suportsChatStates()));
                capabilities.setClient(client);

                SytetixUserCapabilitiesDb dbCapabilities = null;
                Cursor cursorCapabilities = null;
                try {
                    dbCapabilities = SytetixUserCapabilitiesDb.getInstance(SytetixService.getContext()).open();
                    cursorCapabilities = dbCapabilities.getCapabilities(verificationString);

                    // When a row already exists, the return still runs the finally block but skips
                    // removeVerificationString below.
                    if (cursorCapabilities == null || cursorCapabilities.getCount() <= 0)
                        dbCapabilities.add(capabilities);
                    else return;
                } finally {
                    DbUtilHelper.closeCursor(cursorCapabilities);
                    DbUtilHelper.closeDb(dbCapabilities);
                }
                presenceHandler.removeVerificationString(hash, jid);
            } else {
                // On a mismatch nothing is stored, and the hash is removed with a null jid rather
                // than the replying contact's jid.
                XEP115Hashing.parseCapabilities(stanza);
                presenceHandler.removeVerificationString(hash, null);
                String client = XEP115Hashing.getClientName();

                // Only for this client name is the presence passthrough flag taken from the reply
                // and the connection moved to Connected.
                if ("ejabberd".equalsIgnoreCase(client)) {
                    SytetixService.setPresencePassThrough(XEP115Hashing.isPresencePassThroughSupported());
                    state.transition(AccountConnection.State.Connected);
                }
            }
        } catch (DOMException e) {
            // DOM and malformed-stanza errors are logged and the method ends normally.
            Logger.exception(SOURCE, e);
        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }
        Logger.trace(SOURCE, "<< handleResponse()");
    }
}
