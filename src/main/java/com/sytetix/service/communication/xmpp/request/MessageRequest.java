/*
 * Turns one outgoing chat message, receipt or chat state into a message stanza in prepareRequest,
 * choosing its children and attributes by kind. Receipts get a fresh stanza id and carry the
 * original message's id inside the received element. Chat messages and chat states use messageId
 * as their own id. The recipient is always added last, as the to attribute, and replies are only
 * logged.
 */
package com.sytetix.service.communication.xmpp.request;

import android.util.Base64;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.UidUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every outgoing message stanza, in one of four kinds, in the forms the peer's MessageHandler
 * reads:
 * <ul>
 * <li>1, chat message: {@code <message type="chat" id="{id}" to="{to}"><body>...</body>
 * [<metadata payload="{Base64 of the UTF-8 metadata}"/>][<request xmlns="urn:xmpp:receipts"/>]
 * </message>}. Group messages (sent to each member with the same id) ask for no receipt.</li>
 * <li>2, delivery receipt for message {id}: {@code <message id=".." to="{to}">
 * <received xmlns="urn:xmpp:receipts" id="{id}"/></message>}.</li>
 * <li>3, read receipt for message {id}: the delivery receipt followed by
 * {@code <read time="yyyy-MM-ddTHH:mm:ssZ"/>} (UTC), the body is empty.</li>
 * <li>4, chat state: the body is the state ("active", "composing", "paused", ...), sent as
 * {@code <message id="{id}" to="{to}"><composing xmlns="http://jabber.org/protocol/chatstates"/>
 * </message>}.</li>
 * </ul>
 * Only chat messages carry a type, so only they wait in the resolver for the server's
 * {@code <received>}; receipts and chat states expect no answer. Children are written without
 * whitespace between them, and {@code <received>} comes first, as the receiving side requires.
 */
public class MessageRequest extends XMPPRequest {

    private static final String SOURCE = MessageRequest.class.getSimpleName();

    /**
     * Values of kind; any value other than 2, 3 or 4 is built as a chat message.
     */
    private static final int KIND_CHAT = 1;
    private static final int KIND_DELIVERY_RECEIPT = 2;
    private static final int KIND_READ_RECEIPT = 3;
    private static final int KIND_CHAT_STATE = 4;

    private static final String RECEIPTS_NAMESPACE = "urn:xmpp:receipts";
    private static final String CHAT_STATES_NAMESPACE = "http://jabber.org/protocol/chatstates";

    private final String body;
    private final String metadata;
    private final String to;
    private final String messageId;
    private final int kind;
    private final boolean isGroup;

    /**
     * @param body      the text (kind 1), the chat state (kind 4), otherwise unused
     * @param metadata  metadata of a chat message, or null
     * @param to        the recipient's jabber id
     * @param messageId the id of the message (kind 1 and 4) or of the message a receipt is for
     * @param kind      1 chat message, 2 delivery receipt, 3 read receipt, 4 chat state
     * @param isGroup   whether a chat message goes to one member of a group
     */
    public MessageRequest(String body, String metadata, String to, String messageId, int kind, boolean isGroup) {
        super(ApplicationEvents.MESSAGE_SENT);
        this.body = body;
        this.metadata = metadata;
        this.to = to;
        this.messageId = messageId;
        this.kind = kind;
        this.isGroup = isGroup;
    }

    @Override
    public void prepareRequest() {
        StringBuilder xml = new StringBuilder("<message>");
        List<Attribute> attributes = new ArrayList<Attribute>(3);
        // Attribute order follows the branch: type before id for chat messages, id alone for the
        // other kinds, and to after either.
        switch (kind) {
            case KIND_DELIVERY_RECEIPT:
            case KIND_READ_RECEIPT:
                // A fresh id for the receipt stanza itself, while messageId names the message
                // being acknowledged.
                attributes.add(new Attribute("id", null, UidUtils.getUid()));
                xml.append("<received xmlns=\"").append(RECEIPTS_NAMESPACE).append("\" id=\"")
                        .append(XMLUtils.xmlEscape(messageId)).append("\"/>");
                if (kind == KIND_READ_RECEIPT) {
                    // Taken when the stanza is prepared, in UTC.
                    xml.append("<read time=\"").append(utcTimestamp(new Date(System.currentTimeMillis())))
                            .append("\"/>");
                }
                break;
            case KIND_CHAT_STATE:
                attributes.add(new Attribute("id", null, messageId));
                // The state becomes the element name, lower-cased with Locale.US so that
                // "COMPOSING" gives composing whatever the device locale is. body must not be null
                // for this kind.
                xml.append("<").append(body.toLowerCase(Locale.US)).append(" xmlns=\"")
                        .append(CHAT_STATES_NAMESPACE).append("\"/>");
                break;
            // Covers kind 1 and any unknown kind.
            default:
                attributes.add(new Attribute("type", null, "chat"));
                attributes.add(new Attribute("id", null, messageId));
                // A null body is sent as an empty body element.
                xml.append("<body>").append(XMLUtils.xmlEscape(body == null ? "" : body)).append("</body>");
                // Null or empty metadata adds no metadata element.
                if (metadata != null && metadata.length() > 0) {
                    xml.append("<metadata payload=\"").append(encodeMetadata(metadata)).append("\"/>");
                }
                // One-to-one chat messages ask for a delivery receipt; the copies sent to group
                // members do not.
                if (!isGroup) {
                    xml.append("<request xmlns=\"").append(RECEIPTS_NAMESPACE).append("\"/>");
                }
                break;
        }
        xml.append("</message>");
        attributes.add(new Attribute("to", null, to));
        stanza = new Stanza("message", "", "", xml.toString(), attributes);
        // Chat messages log only their id and recipient, and every other kind logs the whole
        // stanza. A kind outside 1 to 4 is therefore built as a chat message but logged in full.
        Logger.debug(SOURCE, "prepareRequest " + (kind == KIND_CHAT ? "chat message " + messageId + " to " + to
                : stanza.getXml()));
    }

    /**
     * Messages get no reply through the request queue; receipts arrive as messages of their own.
     */
    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        Logger.debug(SOURCE, "handleResponse " + stanza.getXml());
    }

    /**
     * Example: "ab" is encoded from its UTF-8 bytes to "YWI=". NO_WRAP keeps the result on one
     * line so it fits inside an attribute.
     */
    private static String encodeMetadata(String metadata) {
        try {
            return Base64.encodeToString(metadata.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Logger.exception(SOURCE, e);
            // UTF-8 support is required on every Java platform, so this branch does not run in
            // practice; if it did, the payload would be empty.
            return "";
        }
    }

    /**
     * "2025-01-01T12:00:00Z", the form DateUtils.generateDateFromUTCString reads as UTC.
     */
    private static String utcTimestamp(Date date) {
        // A new formatter on every call, since a SimpleDateFormat must not be shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this the device's local time would be written under the 'Z' suffix.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
