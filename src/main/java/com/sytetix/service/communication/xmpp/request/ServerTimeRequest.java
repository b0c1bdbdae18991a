/*
 * Measures the clock offset between the server and this device. prepareRequest sends an iq "get"
 * with a urn:xmpp:time query to the account's domain. handleResponse reads the "utc" value from
 * the reply and subtracts the device time from it. It then stores the offset in SytetixService and
 * broadcasts it to receivers that hold the Sytetix receivers permission.
 */
package com.sytetix.service.communication.xmpp.request;

import android.content.Intent;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.util.DateUtils;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerTimeRequest extends XMPPRequest {

    private static final String SOURCE = ServerTimeRequest.class.getSimpleName();

    public ServerTimeRequest(AccountConnection accountConnection) {
        super(ApplicationEvents.SERVER_TIME_RECEIVED);
        this.state = accountConnection;
    }

    @Override
    public void prepareRequest() {
        List<Attribute> attributes = new ArrayList<>(3);
        attributes.add(new Attribute("type", null, "get"));
        // A fresh UID per request gives each time query its own id.
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        // The recipient is set as an attribute here, while the constructor's "to" slot is left
        // empty.
        attributes.add(new Attribute("to", null, state.getAccount().getDomain()));
        stanza = new Stanza("iq", "", "",
                "<iq><time xmlns=\"urn:xmpp:time\"/></iq>",
                attributes);
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza recvStanza,
            AccountConnection accountConnection) {
        Logger.trace(SOURCE, ">> handleResponse()");
        try {
            Node node = recvStanza.getDocumentNode().getFirstChild();
            NodeList timeResultList = node.getChildNodes();
            String dateString = "";
            // Every child of the time element is scanned; if several are named "utc", the last one
            // wins.
            for (int index=0; index < timeResultList.getLength(); index++) {
                if ("utc".equalsIgnoreCase(timeResultList.item(index).getLocalName())) {
                    dateString = timeResultList.item(index).getTextContent();
                    Logger.debug(SOURCE,"handleResponse() > Server Date: " + dateString);
                }
            }
            Date serverDate = DateUtils.generateDateFromUTCString(dateString);
            Logger.debug(SOURCE,"handleResponse() > Date: " + serverDate);
            Date currentDate = new Date(System.currentTimeMillis());
            // A positive value means the device clock is behind. For example, a server time of
            // 12:00:05 against a device time of 12:00:00 gives +5000 ms.
            long timeDifference = serverDate.getTime() - currentDate.getTime();
            Logger.debug(SOURCE, "handleResponse() > Time difference: " + timeDifference);
            SytetixService.setTimeDifference(timeDifference);
            Intent serverTimeIntent = new Intent("com.sytetix.library.serverTimeReceived");
            serverTimeIntent.putExtra("com.sytetix.library.serverTime", timeDifference);
            serverTimeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Delivered only to receivers holding the named permission; the extra carries the
            // offset in milliseconds.
            SytetixService.getContext().sendBroadcast(serverTimeIntent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
            Logger.debug(SOURCE, "handleResponse() Current time: " + SytetixService.getDeviceCurrentDate());
        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }
        Logger.trace(SOURCE, "<< handleResponse()");
    }
}
