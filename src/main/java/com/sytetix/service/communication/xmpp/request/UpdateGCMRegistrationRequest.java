/*
 * Registers the device's push registration id with the "wctpgw." gateway of the given domain.
 * prepareRequest builds an iq "set" carrying a device_gcm_registration event with the device id,
 * the registration id and the push type "gcm". handleResponse turns the reply into a single true
 * or false call on the listener, always passing back the registration id that was sent.
 */
package com.sytetix.service.communication.xmpp.request;

import android.text.TextUtils;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class UpdateGCMRegistrationRequest extends XMPPRequest{

    private static final String SOURCE = UpdateGCMRegistrationRequest.class.getSimpleName();

    private UpdateGCMRegistrationListener listener;
    private String deviceId;
    private String registrationId;
    private String from;
    private String to;

    public UpdateGCMRegistrationRequest(String from, String deviceId,
            String registrationId, String to, UpdateGCMRegistrationListener listener) {
        super(ApplicationEvents.UPDATE_GCM_REGISTRATION_REQUEST);
        this.from = from;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.to = to;
        this.listener = listener;
    }

    @Override
    public void prepareRequest() {
        List<Attribute> attributeList = new ArrayList<>(3);
        attributeList.add(new Attribute("type", null, "set"));
        attributeList.add(new Attribute("id", null, UidUtils.getUid()));
        attributeList.add(new Attribute("from", null,
                from));
        // The gateway address is the "wctpgw." prefix followed by the domain the caller gave.
        attributeList.add(new Attribute("to", null, "wctpgw." + to));

        // The ids are placed into the XML attribute text exactly as given.
        stanza = new Stanza("iq", "", "",
                "<iq>" +
                "<event xmlns=\"wctpgw:event:device_gcm_registration\">"+
                "<device_gcm_registration device_id=\""+ deviceId+"\" gcm_registration_id=\""+registrationId+"\" push_notification_type=\"gcm\"/>" +
                "</event>" +
                "</iq>",
                attributeList);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza recvStanza, AccountConnection accountConnection) {
        Logger.debug(SOURCE, recvStanza.getXml());
        try {
            // A reply with no child element skips all checks and ends in the failure call at the
            // bottom.
            if(recvStanza.getDocumentNode().getFirstChild() != null) {
                String type =
                        recvStanza.getDocumentNode()
                                .getAttributes()
                                .getNamedItem("type")
                                .getNodeValue();
                Logger.debug(SOURCE, "Stanza type "+type);

                // Success needs both type "result" and status_code "200" on the first child. For
                // example, a result whose child has status_code "500", or has none, falls through
                // to the failure call at the end.
                if(type.equals("result")) {
                    Node statusNode = recvStanza.getDocumentNode()
                            .getFirstChild()
                            .getAttributes()
                            .getNamedItem("status_code");
                    String statusCode = statusNode != null ? statusNode.getNodeValue() : null;
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        listener.onRequestCompleted(true, registrationId);
                        return;
                    }
                }else{
                    listener.onRequestCompleted(false, registrationId);
                    return;
                }
            }
        } catch (DOMException e) {
            Logger.exception(SOURCE, e);
        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }
        // Reached for a missing child, a result without status "200", or a caught DOM or
        // malformed-stanza exception; each of these reports failure.
        listener.onRequestCompleted(false, registrationId);
    }

    /**
     * Receives the outcome and the registration id it refers to.
     */
    public interface UpdateGCMRegistrationListener{
        void onRequestCompleted(boolean isSuccess, String registrationId);
    }
}
