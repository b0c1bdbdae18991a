/*
 * Turns an incoming XMPP iq stanza that carries a missed-call event into a stored call record and
 * a broadcast. The caller name, number, optional title and call time are read from a missed_call
 * element under the event element. An x element under the same event marks the call as missed
 * while offline and stores it, with the stanza id as the call's UUID. Any parsed missed call is
 * then broadcast, using the stored timestamp for that UUID when a row exists.
 */
package com.sytetix.service.communication.xmpp.handlers;

import android.content.Intent;
import android.database.Cursor;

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

public class MissedCallsHandler extends AbstractXmppHandler {

    private static final String SOURCE = MissedCallsHandler.class.getSimpleName();

    public MissedCallsHandler() {
    }

    @Override
    public void handle(Stanza stanza) {
        Logger.debug(SOURCE, "stanza: " + stanza.getXml() + " this = " + this);
        String callerIdName = "";
        String callerIdNumber = "";
        String callerIdTitle = "";
        // Stays false unless the event has an x child, so online missed calls are broadcast but
        // not stored here.
        Boolean calledWhileOffline = false;
        // Remains null when no missed_call element is found, and that null is what suppresses the
        // broadcast.
        Date callDate = null;
        // The stanza id serves as the call's unique key for both the database lookup and the
        // broadcast extra.
        String idValue = stanza.getAttributeValue("id");
        try {
            String docNode = stanza.getDocumentNode().getLocalName();
            Logger.debug(SOURCE, "handleMissedCall() > Document node " + docNode);
            if (docNode.equalsIgnoreCase("iq")) {
                NodeList iqChilds = stanza.getDocumentNode().getChildNodes();
                for (int i = 0; i < iqChilds.getLength(); i++) {
                    Node child = iqChilds.item(i);
                    // Text and whitespace nodes between elements have a null local name, hence the
                    // null check before comparing.
                    if (child.getLocalName() != null
                            && child.getLocalName().equalsIgnoreCase("event")) {
                        NodeList eventChilds = child.getChildNodes();
                        for (int j = 0; j < eventChilds.getLength(); j++) {
                            Node eventChild = eventChilds.item(j);
                            if (eventChild.getLocalName() != null
                                    && eventChild.getLocalName().equalsIgnoreCase("missed_call")) {
                                // caller_id_name, caller_id_number and call_time must be present,
                                // since their nodes are dereferenced directly; only
                                // caller_id_title is checked first.
                                callerIdName = eventChild.getAttributes()
                                        .getNamedItem("caller_id_name").getNodeValue();
                                callerIdNumber = eventChild.getAttributes()
                                        .getNamedItem("caller_id_number").getNodeValue();
                                callerIdTitle = "";
                                if (eventChild.getAttributes().getNamedItem("caller_id_title") != null) {
                                    callerIdTitle = eventChild.getAttributes()
                                            .getNamedItem("caller_id_title").getNodeValue();
                                }
                                String callTime = eventChild.getAttributes()
                                        .getNamedItem("call_time").getNodeValue();
                                // call_time is in seconds, so "1500000000" becomes 1500000000000
                                // ms.
                                callDate = new Date(Long.valueOf(callTime) * 1000);
                            }
                            if (eventChild.getLocalName() != null
                                    && eventChild.getLocalName().equalsIgnoreCase("x")) {
                                calledWhileOffline = true;
                                // Uses whatever values have been parsed so far, so missed_call
                                // must precede x among the event's children for the stored row to
                                // carry the caller data.
                                addCallToDb(idValue, callerIdNumber, callDate, callerIdName);
                            }
                        }

                    }
                }
                if (callDate != null) {
                    // We have a missed call, a MissedCall broadcast is needed.
                    broadcastMissedCall(idValue, callDate, callerIdName, callerIdNumber, callerIdTitle,
                            calledWhileOffline);
                }
            }

        } catch (XmppMalformedException e) {
            Logger.exception(SOURCE, e);
        }
    }

    private void addCallToDb(String callUUID, String callerIdNumber, Date callDate, String callerIdName) {
        // Looks for a jabber id that matches the caller's number.
        String jabberId = DBUtils.searchJabberId(callerIdNumber);
        if (jabberId == null) {
            // With no match, a phone filter request goes to restManager and the row is stored with
            // an empty jabber id.
            restManager.filter("phone", callerIdNumber);
            jabberId = "";
        } else {
            // Subscribe to receive the presence of the added contact
            restManager.subscribeToUser(jabberId, true, null);
        }
        // The stanza id becomes the call's SIP UUID, which the duplicate check below reads back.
        SytetixCall calllog = new SytetixCall(0L, 0, 0, 1, 0, callUUID, callerIdNumber, callDate, callerIdName, 0,
                jabberId);

        SytetixCallsDb dbCalls = null;
        try {
            dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
            String missedCallSipUUID = calllog.getSipUUID();
            // Adding only when no row exists for the UUID keeps a repeated stanza from inserting a
            // duplicate row.
            if (dbCalls.getCall(missedCallSipUUID).getCount() < 1) {
                dbCalls.add(calllog);
            }
            // Notify change
            SytetixService.getContext().getContentResolver()
                    .notifyChange(SytetixColumns.CallsColumns.CONTENT_URI, null);
        } finally {
            // Runs even if the query or insert throws, so the opened database is always released.
            DbUtilHelper.closeDb(dbCalls);
        }

    }

    private void broadcastMissedCall(String missedCallSipUUID, Date callDate, String callerIdName,
            String callerIdNumber, String callerIdTitle, boolean calledWhenOffline) {
        Intent intent = new Intent("com.sytetix.library.newMissedCall");
        intent.putExtra("com.sytetix.library.extraCallerName", callerIdName);
        intent.putExtra("com.sytetix.library.extraCallerID", callerIdNumber);
        intent.putExtra("com.sytetix.library.extraCallerTitle", callerIdTitle);
        intent.putExtra("com.sytetix.library.missedCallWhenOffLine", calledWhenOffline);
        intent.putExtra("com.sytetix.library.missedCallUuid", missedCallSipUUID);
        SytetixCallsDb dbCalls = null;
        try {
            dbCalls = SytetixCallsDb.getInstance(SytetixService.getContext()).open();
            // Add date to intent (ms since January 1, 1970)
            Cursor c = dbCalls.getCall(missedCallSipUUID);
            // No stored row, as for an online missed call, means the parsed time is sent.
            // Otherwise the first row's timeStamp column wins.
            if (c.getCount() < 1) {
                intent.putExtra("com.sytetix.library.extraCallDate", callDate.getTime());
            } else if (c.moveToFirst()) {
                intent.putExtra("com.sytetix.library.extraCallDate",
                        c.getLong(c.getColumnIndex("timeStamp")));
            }
        } finally {
            DbUtilHelper.closeDb(dbCalls);
        }

        // Including stopped packages lets receivers in apps that are in the stopped state still
        // get the intent.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only receivers holding this permission get the intent.
        SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
    }

}
