/*
 * Turns an incoming alarm IQ into a stored and broadcast SytetixAlarm. handle walks the IQ's
 * children, and for each event element processEventElement fills one alarm from the payload's
 * attributes and choice children, from event-multi entries and from the timestamp on x. A delivery
 * receipt is then queued when the payload asked for one. storeAlarm inserts the alarm only if no
 * row has its IQ id, queues it for encryption and notifies the alarms content URI, and
 * broadcastAlarm announces only a fresh insert. Malformed stanzas are logged and dropped.
 */
package com.sytetix.service.communication.xmpp.handlers;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppMalformedException;
import com.sytetix.library.beans.DecryptedAlarm;
import com.sytetix.library.beans.SytetixAlarm;
import com.sytetix.library.beans.SytetixAlarmChoice;
import com.sytetix.library.crypto.CryptoHelper;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.framework.util.DateUtils;
import com.sytetix.service.communication.xmpp.request.AlarmRequestFactory;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixAlarmsDb;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles the IQ request for alarms
 */
public class AlarmHandler extends AbstractXmppHandler {

    private static final String SOURCE = AlarmHandler.class.getSimpleName();
    private final String ALARM_XML_TAG_PAYLOAD = "payload";
    private final String ALARM_XML_TAG_EVENT_MULTI = "event-multi";
    private final String ALARM_XML_TAG_X = "x";
    private final String ALARM_XML_EVENT_MULTI_MCR = "mcr";
    private final String ALARM_XML_EVENT_MULTI_ALPHANUMERIC = "alphanumeric";
    private final String ALARM_XML_EVENT_MULTI_TRANSPARENT_DATA ="transparent-data";

    @Override
    public void handle(Stanza stanza) {
        try {

            Logger.trace(SOURCE, ">> handleAlarms()");

            NodeList iqChildren = stanza.getDocumentNode().getChildNodes();
            int size = iqChildren.getLength();

            // A single alarm instance is filled by every event child of the IQ, so a later event
            // overwrites fields of an earlier one and shares its iq id.
            SytetixAlarm alarm = new SytetixAlarm();
            /* Get iq identity to send delivery receipt for this alarm*/
            String iqId = stanza.getDocumentNode().getAttributes().getNamedItem("id").getNodeValue();
            alarm.setIqIdentity(iqId);

            // initial encryption state of a received alarm
            alarm.setEncryptionState(2);

            for(int i=0; i<size;i++) {

                String childElement = iqChildren.item(i).getLocalName();

                // Text and other non-element children have a null local name and are skipped.
                if(childElement!=null && childElement.equalsIgnoreCase("event")) {

                    processEventElement(iqChildren.item(i), alarm);

                    // send received receipt (aka delivery receipt)
                    if (alarm.getDeliveryReceiptRequired()==1)
                    {
                        // The receipt is queued before storing, so a re-delivered alarm already in
                        // the database is still acknowledged even though it is not stored or
                        // broadcast again.
                        submitRequest(AlarmRequestFactory.getAlarmDeliveryResponse(getXmppAccount(), iqId));
                    }

                    // add alarm to database
                    if(storeAlarm(alarm)){
                        //Notify the UI about the new alarm
                        broadcastAlarm(alarm);
                    }
                    // Logged for duplicates too, since it runs whatever storeAlarm returned.
                    Logger.debug(SOURCE, "[alarm] received alarmId: " + alarm.getIqIdentity() + " priority: " + alarm.getPriorityLevel());
                }
            }


        } catch (XmppMalformedException e) {
            // Only XmppMalformedException is caught; a NumberFormatException from a non-numeric
            // numeric attribute, or a NullPointerException from an IQ without an id, propagates to
            // the caller.
            Logger.exception(SOURCE, e);

        }

        Logger.trace(SOURCE, "<< handleAlarms()");
    }

    /**
     * Dispatches each element child of the event by case-insensitive local name: payload gives
     * attributes and choices, event-multi gives alert id and metadata, and x gives the timestamp;
     * other children are ignored. Children are handled in document order, so when several set the
     * same field the last one wins.
     */
    private void processEventElement(Node eventElement, SytetixAlarm alarm ) {
        Node payloadNode;
        NodeList eventChildren = eventElement.getChildNodes();

        int eventSize = eventChildren.getLength();

        for(int i=0; i<eventSize; i++) {
            String eventChildElement = eventChildren.item(i).getLocalName();
            if(eventChildElement != null) {

                if (eventChildElement.equalsIgnoreCase(ALARM_XML_TAG_PAYLOAD)) {

                    NamedNodeMap attributes = eventChildren.item(i).getAttributes();
                    for (int k = 0; k < attributes.getLength(); k++) {
                        Node attr = attributes.item(k);
                        setAlarmAttributesFromPayload(alarm, attr);
                    }

                    // The payload attributes are applied first because setAlarmChoices reads the
                    // callback number they may set.
                    payloadNode = eventChildren.item(i);
                    setAlarmChoices(alarm, payloadNode.getChildNodes());
                }
                else if (eventChildElement.equalsIgnoreCase(ALARM_XML_TAG_EVENT_MULTI)) {
                    payloadNode = eventChildren.item(i);
                    parseEventMultiElement(alarm, payloadNode.getChildNodes());
                }
                else if (eventChildElement.equalsIgnoreCase(ALARM_XML_TAG_X)) {
                    payloadNode = eventChildren.item(i);
                    setAlarmTimeStamp(alarm, payloadNode.getAttributes());
                }
            }
        }
    }


    /**
     * Maps one payload attribute onto the alarm by exact, case-sensitive name; names not listed
     * are ignored.
     */
    private void setAlarmAttributesFromPayload(SytetixAlarm alarm, Node attr) {

        String nodeName         = attr.getNodeName();
        String nodeValue        = attr.getNodeValue();

        if ("read_rcpt_reqd".equals(nodeName))
        {
            // set to true or false
            if ("true".equals(nodeValue))
            {
                alarm.setReadReceiptRequired(1);
            }
            else
            {
                alarm.setReadReceiptRequired(0);
            }
        }
        else if ("delv_rcpt_reqd".equals(nodeName))
        {
            // set to true or false
            if ("true".equals(nodeValue))
            {
                alarm.setDeliveryReceiptRequired(1);
            }
            else
            {
                alarm.setDeliveryReceiptRequired(0);
            }
        }
        else if ("display_msg".equals(nodeName))
        {
            alarm.setContent(nodeValue);
        }
        else if ("alert_id".equals(nodeName))
        {
            alarm.setAlertID(nodeValue);
        }
        else if ("escalation".equals(nodeName))
        {
            // An empty value is skipped and leaves the field as it was; any other value must parse
            // as an int or Integer.parseInt throws out of handle.
            if (!"".equals(nodeValue))
                alarm.setEscalation(Integer.parseInt(nodeValue));
        }
        else if ("expiry_secs".equals(nodeName))
        {
            if (!"".equals(nodeValue))
                alarm.setExpirationSeconds(Integer.parseInt(nodeValue));
        }
        else if ("location".equals(nodeName))
        {
            alarm.setLocation(nodeValue);
        }
        else if ("priority_text".equals(nodeName))
        {
            alarm.setPriorityText(nodeValue);
        }
        else if ("priority_value".equals(nodeName))
        {
            if (!"".equals(nodeValue))
                alarm.setPriorityValue(Integer.parseInt(nodeValue));
        }
        else if ("priority_level".equals(nodeName))
        {
            alarm.setPriorityLevel(nodeValue);
        }
        else if ("callback".equals(nodeName))
        {
            alarm.setCallBackNumber(nodeValue);
        }
        else if ("url".equals(nodeName))
        {
            alarm.setUrl(nodeValue);
        }
        else if ("ring_tone".equals(nodeName))
        {
            alarm.setRingTone(nodeValue);
        }
        else if ("seq_no".equals(nodeName))
        {
            if (!"".equals(nodeValue))
                alarm.setSequenceNumber(Integer.parseInt(nodeValue));
        }
        else if ("mute_if_busy".equals(nodeName))
        {
            // Boolean.parseBoolean ignores case, so TRUE or True gives 1; anything else, including
            // null, gives 0.
            if (Boolean.parseBoolean(nodeValue))
                alarm.setMuteIfBusy(1);
            else
                alarm.setMuteIfBusy(0);
        }
        else if ("title".equals(nodeName))
        {
            alarm.setTitle(nodeValue);
        }
        else if ("type".equals(nodeName))
        {
            alarm.setType(nodeValue);
        }
    }

    /**
     * Reads the children of an event-multi element: mcr and alphanumeric entries supply an alert
     * id, and transparent-data supplies the metadata type, encoding and value. Names are compared
     * exactly with getNodeName.
     */
    private void parseEventMultiElement(SytetixAlarm alarm, NodeList nodeList) {

        for (int i=0; i<nodeList.getLength(); i++)
        {
            Node node = nodeList.item(i);
            // Text nodes have no attributes, but their node name is #text, so they match neither
            // branch and attrs is only read for elements.
            NamedNodeMap attrs = node.getAttributes();

            if(ALARM_XML_EVENT_MULTI_MCR.equals(node.getNodeName()) || ALARM_XML_EVENT_MULTI_ALPHANUMERIC.equals(node.getNodeName()))
            {
                // This can overwrite an alert_id taken from the payload, or be overwritten by it,
                // depending on which element comes later in the event.
                if (attrs.getNamedItem("alert_id") != null)
                    alarm.setAlertID(attrs.getNamedItem("alert_id").getNodeValue());
            }
            else if(ALARM_XML_EVENT_MULTI_TRANSPARENT_DATA.equals(node.getNodeName()))
            {
                if (attrs.getNamedItem("type") != null)
                    alarm.setMetadataType(attrs.getNamedItem("type").getNodeValue());
                if (attrs.getNamedItem("encoding") != null)
                    alarm.setMetadataEncoding(attrs.getNamedItem("encoding").getNodeValue());
                // Metadata is the value of the first child, expected to be the text node holding
                // the data; an empty element leaves the metadata unset.
                if (node.getFirstChild() != null)
                    alarm.setMetadata(node.getFirstChild().getNodeValue());
            }
        }
    }

    /**
     * Builds the choice array from the payload's choice children, keeping at most
     * MAXIMUM_ALARM_CHOICES entries. It appends an accept-and-call choice when the alarm has a
     * callback number that no received choice already targets.
     */
    private void setAlarmChoices(SytetixAlarm alarm, NodeList payloadChildren)
    {
        SytetixAlarmChoice choice[]     = new SytetixAlarmChoice[SytetixAlarm.MAXIMUM_ALARM_CHOICES];
        int j                           = 0;
        // These four values live outside the loop and are not reset per choice, so a choice
        // missing an attribute such as value or content keeps the previous choice's value; only
        // actionUri starts empty each time.
        String displayText              = "";
        int returnStatus                = 0;
        String returnValue              = "";
        String content                  = "";
        // Set when any choice's action_uri equals the alarm's callback number, which suppresses
        // the appended choice.
        boolean isNewServer             = false;
        String alarmCallback            = alarm.getCallBackNumber();
        boolean hasAlarmCallback        = false;

        if (!TextUtils.isEmpty(alarmCallback)) {
            hasAlarmCallback = true;
        }

        for (int i=0; i<payloadChildren.getLength(); i++)
        {
            Node payloadChild = payloadChildren.item(i);

            // Choices beyond the array's capacity are dropped without notice.
            if ("choice".equals(payloadChild.getNodeName()) && j < choice.length)
            {
                NamedNodeMap attr = payloadChild.getAttributes();
                String actionUri = "";

                for (int k=0; k < attr.getLength(); k++)
                {
                    if ("value".equals(attr.item(k).getNodeName()))
                    {
                        displayText = attr.item(k).getNodeValue();
                    }
                    else if ("return_status".equals(attr.item(k).getNodeName()))
                    {
                        if (!"".equals(attr.item(k).getNodeValue()))
                            returnStatus = Integer.parseInt(attr.item(k).getNodeValue());
                    }
                    else if ("return_value".equals(attr.item(k).getNodeName()))
                    {
                        returnValue = attr.item(k).getNodeValue();
                    }
                    else if ("action_uri".equals(attr.item(k).getNodeName()))
                    {
                        actionUri = attr.item(k).getNodeValue();
                    }
                    else if ("content".equals(attr.item(k).getNodeName()))
                    {
                        content = attr.item(k).getNodeValue();
                    }

                }

                // hasAlarmCallback guarantees alarmCallback is non-null before equals is called.
                if (hasAlarmCallback && alarmCallback.equals(actionUri))
                {
                    isNewServer = true;
                }

                choice[j] = new SytetixAlarmChoice(displayText, returnValue, returnStatus, actionUri, content);
                j++;
            }
        }

        // Example: with callback 4100 and two choices whose action_uri values differ from it, j is
        // 2 and slot 2 gets ACCEPT & CALL with return value *ACKN and action uri 4100. If either
        // choice had action_uri 4100, nothing is appended, and a full array also gets nothing.
        if (!isNewServer && hasAlarmCallback && j < choice.length)
        {
            // Append a *ACKN choice
            displayText  = "ACCEPT & CALL";
            returnStatus = 0;
            returnValue  = "*ACKN";
            // j is not advanced after this, and any slots past the last filled one remain null in
            // the array handed to the alarm.
            choice[j] = new SytetixAlarmChoice(displayText, returnValue, returnStatus, alarmCallback, "");
        }

        //Attach the choices to the alarm
        alarm.createChoicesFromObject(choice);
    }

    /**
     * For a timestamp attribute, stores a display string in the h:mmaa pattern, e.g. 2:05PM, and
     * the same instant in epoch milliseconds; the string is parsed once for each. Other attributes
     * of x are ignored.
     */
    private void setAlarmTimeStamp(SytetixAlarm alarm, NamedNodeMap attributes)
    {
        for (int k=0; k < attributes.getLength(); k++)
        {
            Node attr = attributes.item(k);
            if (attr.getNodeName().equals("timestamp")) {
                alarm.setTimeStamp(DateFormat.format("h:mmaa", DateUtils.generateDateFromUTCString(attr.getNodeValue())).toString());
                alarm.setActualTimestamp(DateUtils.generateDateFromUTCString(attr.getNodeValue()).getTime());
            }
        }
    }

    /**
     * Saves the alarm.
     * Queues it for encryption and updates database.
     * @param alarm    to store in database
     * @return true if alarm is stored in database, false if it is already there
     */
    private boolean storeAlarm(SytetixAlarm alarm) {

        // use database and cryptohelper to perform encryption and database updates
        SytetixAlarmsDb dbAlarms = null;
        Cursor cursor = null;
        try {
            dbAlarms = SytetixAlarmsDb.getInstance(SytetixService.getContext()).open();

            // Duplicates are detected by the IQ id, so an alarm re-sent with the same id is stored
            // only once.
            cursor = dbAlarms.getAlarm(alarm.getIqIdentity());

            if(cursor.getCount() > 0) {
                // The finally block still runs on this early return, closing the cursor and
                // database.
                return false;
            }
            dbAlarms.add(alarm);

            // The plain field values are packed into a map and queued for the encryption manager,
            // keyed by the IQ id.
            HashMap<String, String> decryptedMap = CryptoHelper.packDecryptedAlarm(alarm);
            SytetixService.sInstance.getEncryptionManager().addObjectForEncryption(new DecryptedAlarm(alarm.getIqIdentity(), decryptedMap));

            // Observers of the alarms content URI are told to re-query after the insert.
            SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.AlarmsColumns.CONTENT_URI, null);
        } finally {
            // Either reference can still be null here if opening the database or querying it
            // threw.
            DbUtilHelper.closeCursor(cursor);
            DbUtilHelper.closeDb(dbAlarms);
        }
        return true;
    }

    /**
     * Sends a broadcast intent to notify about the new alarm.
     * @param alarm to publish
     */
    private void broadcastAlarm(SytetixAlarm alarm) {
        // The broadcast repeats the stored fields as extras, with the IQ id as the alarm id.
        Intent intent = new Intent("com.sytetix.library.newAlarmReceived");
        intent.putExtra("com.sytetix.library.extraAlarmId",alarm.getIqIdentity());
        intent.putExtra("com.sytetix.library.extraAlarmRingtone",alarm.getRingTone());
        intent.putExtra("com.sytetix.library.extraAlarmMessageTitle",alarm.getTitle());
        intent.putExtra("com.sytetix.library.extraAlarmType",alarm.getType());
        intent.putExtra("com.sytetix.library.extraAlarmLocation",alarm.getLocation());
        intent.putExtra("com.sytetix.library.extraAlarmTime",alarm.getActualTimestamp());
        intent.putExtra("com.sytetix.library.extraAlarmMessageBody", alarm.getContent());
        intent.putExtra("com.sytetix.library.extraAlarmPriority", alarm.getPriorityLevel());
        // The extra is fixed at 1 regardless of the encryption state of 2 set on the alarm in
        // handle.
        intent.putExtra("com.sytetix.library.extraAlarmEncryptonState", 1);
        intent.putExtra("com.sytetix.library.extraAlarmAlertId", alarm.getAlertID());
        intent.putExtra("com.sytetix.library.extraAlarmMetadata", alarm.getMetadata());
        intent.putExtra("com.sytetix.library.extraAlarmMetadataType", alarm.getMetadataType());
        intent.putExtra("com.sytetix.library.extraAlarmMetadataEncoding",  alarm.getMetadataEncoding());
	    // FLAG_RECEIVER_FOREGROUND lets receivers run at foreground priority, and
	    // FLAG_INCLUDE_STOPPED_PACKAGES also reaches apps in the stopped state.
	    intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Only receivers whose app holds this permission get the broadcast.
        SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
    }

}
