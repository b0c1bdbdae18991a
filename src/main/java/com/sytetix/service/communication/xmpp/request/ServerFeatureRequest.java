/*
 * Asks an entity which features it supports. It reuses DiscoveryRequest with an empty verification
 * string and no presence handler. The reply is handled only when it is an iq "result" with a child
 * element. XEP115Hashing then computes the capabilities hash for logging and parses the
 * capabilities. If the server reports its client name as ejabberd, the presence pass-through
 * setting is stored, the connection moves to Connected, and the listener learns whether HTTP APIs
 * and P2A are available.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.xmpp.XEP115Hashing;

import org.w3c.dom.DOMException;

public class ServerFeatureRequest extends DiscoveryRequest {

    private static final String SOURCE = ServerFeatureRequest.class.getSimpleName();

    private ServerFeaturesListener listener;


    /**
     * The entity name takes the jid position of DiscoveryRequest.
     */
    public ServerFeatureRequest(String to, ServerFeaturesListener listener) {
        super("", to, null);
        this.listener = listener;
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        Logger.trace(SOURCE, ">> handleResponse()");
        try {
            if ((stanza.getDocumentNode().getFirstChild() != null)) {
                if(stanza.getDocumentNode().getAttributes().getNamedItem("type").getNodeValue().equals("result"))
                {
                    // The hash is only logged; it does not decide anything here.
                    String calculatedHash = XEP115Hashing.generateHash(stanza);
                    Logger.debug(SOURCE, "handleResponse() > hash:  calculated hash: " + calculatedHash);
                    XEP115Hashing.parseCapabilities(stanza);
                    // The name is read from the capabilities parsed on the line above, so that
                    // parse must come first.
                    String client = XEP115Hashing.getClientName();
                    // Any other client name leaves the connection state and the listener
                    // untouched.
                    if ("ejabberd".equalsIgnoreCase(client)) {
                        SytetixService.setPresencePassThrough(XEP115Hashing.isPresencePassThroughSupported());
                        state.transition(AccountConnection.State.Connected);
                        // The listener is optional, and shouldNotify from LoginStateListener can
                        // suppress the callback.
                        if (listener != null && listener.shouldNotify()) {
                            listener.onServerFeaturesReceived(XEP115Hashing.hasRestAPI(), XEP115Hashing.isP2A());
                        }
                    }
                }
            }
        }
        catch (DOMException e) {
            Logger.exception(SOURCE, e);
        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }
        Logger.trace(SOURCE, "<< handleResponse()");
    }
 }
