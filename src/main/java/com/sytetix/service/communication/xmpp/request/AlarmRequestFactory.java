/*
 * Builds the outgoing XMPP iq stanzas that answer the gateway about an alarm: a result with a
 * status code and text, a delivered event and a read event. Each static method creates the single
 * shared factory on first use and builds one inner-class request from it, passing an
 * ApplicationEvents value to the XMPPRequest constructor. Each request keeps the account domain
 * and the alarm's iq id from construction. prepareRequest then addresses the stanza to that domain
 * with the "wctpgw." prefix and reuses the id. Only the read event acts on its reply, marking the
 * alarm read in the alarms database and notifying content observers.
 */
package com.sytetix.service.communication.xmpp.request;

import android.text.TextUtils;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.Request;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixAlarmsDb;

import java.util.ArrayList;
import java.util.List;

public class AlarmRequestFactory {

    private final static String SOURCE = AlarmRequestFactory.class.getSimpleName();
    /**
     * Shared outer instance, needed because the request types are non-static inner classes; any of
     * the three static methods creates it if it is still null.
     */
    private static AlarmRequestFactory sInstance;

    private AlarmRequestFactory() {
    }

    public static Request getAlarmReadResponse(XmppAccount account, String iqAlarmId) {
        if (sInstance == null) {
            sInstance = new AlarmRequestFactory();
        }
        // The qualified creation binds the new inner request to the shared factory instance.
        return sInstance.new AlarmReadResponse(account, iqAlarmId);
    }

    public static Request getAlarmDeliveryResponse(XmppAccount account, String iqAlarmId) {
        if (sInstance == null) {
            sInstance = new AlarmRequestFactory();
        }
        return sInstance.new AlarmDeliveryResponse(account, iqAlarmId);
    }

    public static Request getAlarmResponseRequest(XmppAccount account, String status, int returnStatus, String iqAlarmId) {
        if (sInstance == null) {
            sInstance = new AlarmRequestFactory();
        }
        return sInstance.new AlarmResponseRequest(account, status, returnStatus, iqAlarmId);
    }

    /**
     * Answers a gateway iq with type result, carrying the alarm's status code and status text.
     */
    class AlarmResponseRequest extends XMPPRequest {
        private String to;
        private String alarmStatus;
        private int returnStatus;
        private String id;

        public AlarmResponseRequest(XmppAccount account, String status, int return_status, String id) {
            super(ApplicationEvents.ALARM_RESPONDED);
            this.to = account.getDomain();
            this.alarmStatus = status;
            this.returnStatus = return_status;
            this.id = id;
        }

        @Override
        public void prepareRequest() {
            // The status text is HTML-escaped because it sits inside an XML attribute, so code 200
            // with status "A&B" gives status_code="200" status_text="A&amp;B".
            String xml = "<iq>" + "<result xmlns=\"wctpgw:result:payload\" status_code=\"" + returnStatus
                    + "\" status_text=\"" + TextUtils.htmlEncode(alarmStatus) + "\"/>"
                    + "</iq>";
            List<Attribute> attributes = new ArrayList<>(3);
            attributes.add(new Attribute("type", null, "result"));
            // The gateway is addressed as a subdomain: account domain d gives to="wctpgw.d".
            attributes.add(new Attribute("to", null, "wctpgw." + to));
            // Reusing the incoming iq id rather than a fresh one is what makes this stanza the
            // reply to that gateway request.
            attributes.add(new Attribute("id", null, id));
            stanza = new Stanza("iq", "", "", xml, attributes);
            Logger.debug(SOURCE, "prepareRequest" + stanza);
        }

        @Override
        public void handleResponse(Stanza stanza, AccountConnection state) {

        }
    }

    /**
     * Tells the gateway the alarm reached the device, as an iq set carrying a delivered status
     * event under the alarm's iq id.
     */
    class AlarmDeliveryResponse extends XMPPRequest {
        private String to;
        private String id;

        public AlarmDeliveryResponse(XmppAccount account, String id) {
            super(ApplicationEvents.ALARM_DELIVERY_SUCCEDED);
            this.to = account.getDomain();
            this.id = id;
        }

        @Override
        public void prepareRequest() {
            String xml = "<iq>"
                    + "<event xmlns=\"wctpgw:event:status\">"
                    + "<status type = \"delivered\"/>"
                    + "</event>"
                    + "</iq>";

            List<Attribute> attributes = new ArrayList<>(3);
            attributes.add(new Attribute("type", null, "set"));
            attributes.add(new Attribute("to", null, "wctpgw." + to));
            attributes.add(new Attribute("id", null, id));
            stanza = new Stanza("iq", "", "", xml, attributes);
            Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
        }

        @Override
        public void handleResponse(Stanza stanza, AccountConnection state) {
        }
    }

    /**
     * Builds the same stanza as the delivery event but with status read; unlike the other two, it
     * does work when the reply arrives.
     */
    class AlarmReadResponse extends XMPPRequest {
        private String to;
        private String id;

        public AlarmReadResponse(XmppAccount account, String iqId) {
            super(ApplicationEvents.ALARM_READ);
            this.to = account.getDomain();
            this.id = iqId;
        }

        @Override
        public void prepareRequest() {
            String xml = "<iq>"
                    + "<event xmlns=\"wctpgw:event:status\">"
                    + "<status type = \"read\"/>"
                    + "</event>"
                    + "</iq>";

            List<Attribute> attributes = new ArrayList<>(3);
            attributes.add(new Attribute("type", null, "set"));
            attributes.add(new Attribute("to", null, "wctpgw." + to));
            attributes.add(new Attribute("id", null, id));
            stanza = new Stanza("iq", "", "", xml, attributes);
        }

        @Override
        public void handleResponse(Stanza stanza, AccountConnection state) {
            // The alarm is found by the id captured at construction, not by anything read from the
            // reply stanza.
            handleReadResponse(stanza, this.id);
        }

        /**
         * Opens the alarms database, flags the alarm with this iq id as read and notifies
         * observers of the alarms content URI.
         */
        private void handleReadResponse(Stanza st, String iqId) {
            SytetixAlarmsDb dbAlarms = null;
            try {
                dbAlarms = SytetixAlarmsDb.getInstance(SytetixService.getContext()).open();
                dbAlarms.setRead(iqId);
                SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.AlarmsColumns.CONTENT_URI, null);
            } finally {
                // Closing in finally releases the database even when setRead throws; the exception
                // then propagates and the notification after the block is skipped.
                DbUtilHelper.closeDb(dbAlarms);
            }
            //notify observers that the alarm is read
            SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.AlarmsColumns.CONTENT_URI, null);
        }
    }
}
