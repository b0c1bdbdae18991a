/*
 * Records an incoming call announced by an IQ. The stanza's id serves as the SIP UUID, and the
 * caller name, number and time come from an incoming_call element inside an event child. The
 * number is matched to a jabber id, a SytetixCall is inserted unless one with the same SIP UUID
 * exists, and the calls content URI is notified. An IQ with an empty id, or with no caller number,
 * is logged and not stored.
 */
package com.sytetix.service.communication.xmpp.handlers;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.sytetix.library.beans.SytetixCall;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixCallsDb;
import com.sytetix.service.utils.DBUtils;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IncomingCallHandler extends AbstractXmppHandler {

    private static final String SOURCE = IncomingCallHandler.class.getSimpleName();

    @Override
    public void handle(Stanza stanza) {
        Logger.trace(SOURCE, ">> IncomingCallHandler()");
        String callerIdName = "";
        String callerIdNumber = "";
        Date callDate = null;
        String callIdValue;

        callIdValue = stanza.getAttributeValue("id");   //Get SIP UUID
        //Check only sip id
        if("".equals(callIdValue)) {
            Logger.error(SOURCE, "Incoming Call IQ doesn't contain sip UUID");
        } else {
            try {

                String docNode = stanza.getDocumentNode().getLocalName();
                Logger.debug(SOURCE, "IncomingCallHandler > Document node " + docNode);

                // For any other document node nothing is parsed, callerIdNumber stays empty, and
                // the error branch below drops the call.
                if(docNode.equalsIgnoreCase("iq")) {
                    NodeList iqChilds = stanza.getDocumentNode().getChildNodes();

                    for(int i = 0; i<iqChilds.getLength(); i++) {
                        Node child = iqChilds.item(i);
                        if(child.getLocalName() != null && child.getLocalName().equalsIgnoreCase("event")) {
                            NodeList eventChilds = child.getChildNodes();
                            for(int j = 0; j < eventChilds.getLength(); j++) {
                                Node eventChild = eventChilds.item(j);
                                if(eventChild.getLocalName() != null && eventChild.getLocalName().equalsIgnoreCase("incoming_call")) {
                                    // All three attributes are required, and a missing one throws
                                    // a NullPointerException. If several incoming_call elements
                                    // occur, the last one supplies the values.
                                    callerIdName = eventChild.getAttributes().getNamedItem("caller_id_name").getNodeValue();
                                    callerIdNumber = eventChild.getAttributes().getNamedItem("caller_id_number").getNodeValue();
                                    String callTime = eventChild.getAttributes().getNamedItem("call_time").getNodeValue();
                                    // call_time is in seconds and Date takes milliseconds, so 90
                                    // becomes 90000; a non-numeric value makes Long.valueOf throw
                                    // NumberFormatException, which is not caught here.
                                    callDate = new Date(Long.valueOf(callTime)*1000L);
                                }
                            }
                        }
                    }
                }

                if ("".equals(callerIdNumber)) {
                    Logger.error(SOURCE, "Incoming Call doesn't have caller_id_number ");
                } else {
                    String jabberId = DBUtils.searchJabberId(callerIdNumber);
                    // A number with no known jabber id is stored with an empty one, and a phone
                    // filter is requested from restManager when one is set.
                    if(jabberId == null) {
                        jabberId = "";
                        if(restManager != null)
                            restManager.filter("phone", callerIdNumber);
                    }

                    SytetixCall calllog = new SytetixCall(0L, 0,
                            0, 1, 0,
                            callIdValue, callerIdNumber, callDate, callerIdName, 0, jabberId);

                    SytetixCallsDb dbCalls = null;
                    try {
                        dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
                        String callSipUUID = calllog.getSipUUID();

                        // The SIP UUID keys duplicates, so a repeated IQ for the same call adds no
                        // second row, yet observers are notified either way.
                        if (dbCalls.getCall(callSipUUID).getCount()<1)
                        {
                            dbCalls.add(calllog);
                        }

                        SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.CallsColumns.CONTENT_URI,null);
                    } finally {
                        // Runs even if the lookup or insert throws.
                        DbUtilHelper.closeDb(dbCalls);
                    }
                }
            } catch (XmppMalformedException e) {
                Logger.exception(SOURCE, e);
            }
        }
    }
}
