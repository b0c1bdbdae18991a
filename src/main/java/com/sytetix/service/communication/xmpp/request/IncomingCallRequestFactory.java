/*
 * Builds the two iq stanzas the client sends to the gateway about calls, each an XMPPRequest
 * subclass returned by a static method. Both address the gateway as "wctpgw." followed by the
 * account's domain, which is read when the request is constructed. The acknowledgement reuses the
 * gateway's iq id. The status report gets a fresh id each time it is prepared.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory for the stanzas that answer the gateway's call events: the acknowledgement of an
 * incoming or missed call iq, and the report that the user answered or declined a call.
 */
public class IncomingCallRequestFactory {

    private static final String SOURCE = IncomingCallRequestFactory.class.getSimpleName();

    /**
     * Only the static factory methods create these requests; the class itself is never
     * instantiated.
     */
    private IncomingCallRequestFactory() {
    }

    /**
     * The result for the gateway's incoming_call or missed_call iq, under that iq's id.
     */
    public static Request getIncomingCallReceivedRequest(XmppAccount account, String iqId) {
        // iqId must be the id of the gateway's iq, because an iq result is matched to its request
        // by id.
        return new IncomingCallReceivedRequest(account, iqId);
    }

    /**
     * Reports the outcome of the current incoming call, "answered" or "declined".
     */
    public static Request getConfirmedCallRequest(XmppAccount account, String result) {
        return new ConfirmedCallRequest(account, result);
    }

    /**
     * An iq result, so it is not queued for a reply.
     */
    static class IncomingCallReceivedRequest extends XMPPRequest {
        /**
         * The account's domain without the gateway prefix; prepareRequest adds it.
         */
        private final String to;
        private final String id;

        IncomingCallReceivedRequest(XmppAccount account, String iqId) {
            super(ApplicationEvents.INCOMING_CALL_HANDLED);
            this.to = account.getDomain();
            this.id = iqId;
        }

        @Override
        public void prepareRequest() {
            List<Attribute> attributes = new ArrayList<Attribute>(3);
            attributes.add(new Attribute("type", null, "result"));
            // Example: domain "d" gives to="wctpgw.d".
            attributes.add(new Attribute("to", null, "wctpgw." + to));
            attributes.add(new Attribute("id", null, id));
            // An empty iq: the result carries no payload, only its type, address and id.
            stanza = new Stanza("iq", "", "", "<iq></iq>", attributes);
            Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
        }

        @Override
        public void handleResponse(Stanza stanza, AccountConnection state) {
        }
    }

    /**
     * A status event like the alarm ones, with the call's outcome as its type.
     */
    static class ConfirmedCallRequest extends XMPPRequest {
        private final String to;
        private final String result;

        ConfirmedCallRequest(XmppAccount account, String result) {
            // Only the exact string "declined" selects DECLINED_CALL_HANDLED; "answered", any
            // other value and null all select CONFIRMED_CALL_HANDLED.
            super("declined".equals(result) ? ApplicationEvents.DECLINED_CALL_HANDLED
                    : ApplicationEvents.CONFIRMED_CALL_HANDLED);
            this.to = account.getDomain();
            this.result = result;
        }

        @Override
        public void prepareRequest() {
            // result is placed as given into the status type attribute, for example status
            // type="answered".
            String xml = "<iq>"
                    + "<event xmlns=\"wctpgw:event:status\">"
                    + "<status type=\"" + result + "\"/>"
                    + "</event>"
                    + "</iq>";
            List<Attribute> attributes = new ArrayList<Attribute>(3);
            attributes.add(new Attribute("type", null, "set"));
            attributes.add(new Attribute("to", null, "wctpgw." + to));
            // A new id on every prepareRequest, so preparing the request again produces a new iq.
            attributes.add(new Attribute("id", null, UidUtils.getUid()));
            stanza = new Stanza("iq", "", "", xml, attributes);
            Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
        }

        @Override
        public void handleResponse(Stanza stanza, AccountConnection state) {
            // Only the reply's type is logged; nothing else is done for either a result or an
            // error.
            Logger.debug(SOURCE, "handleResponse call " + result + ": " + stanza.getAttributeValue("type"));
        }
    }
}
