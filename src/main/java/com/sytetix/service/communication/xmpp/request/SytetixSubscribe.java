/*
 * Builds an XMPP "iq" set request that asks the subscriber service of a domain to subscribe or
 * unsubscribe a name, then reacts to the reply. The constructor turns the boolean into one of two
 * action words. prepareRequest assembles the attributes and body into the inherited stanza field,
 * which getStanza in XMPPRequest builds on first access. handleResponse tells the optional
 * listener and, for group subscriptions only, broadcasts an intent carrying the unit name.
 */
package com.sytetix.service.communication.xmpp.request;

import android.content.Intent;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.logging.Logger;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.utils.UidUtils;

import java.util.ArrayList;
import java.util.List;

public class SytetixSubscribe extends XMPPRequest {

    private static final String SOURCE = SytetixSubscribe.class.getSimpleName();

    /**
     * Used both to set action and to test it in handleResponse, so the two places always agree.
     */
    private static final String ACTION_SUBSCRIBE = "subscribe";


    private String domain;
    private String action = "";
    private String name;
    private String subscriptionType;
    /**
     * Stays null when the four-argument constructor is used; handleResponse then skips the
     * callback.
     */
    private SubscribeListener subsribeListener;

    public interface SubscribeListener {
        void onUserSubscribed(String name, boolean sub);
    }

    public SytetixSubscribe(String domain, boolean sub, String name, String subscriptionType, SubscribeListener listener) {
        // Delegating first sets domain, name, type and action before the listener is stored.
        this(domain, sub, name, subscriptionType);
        this.subsribeListener = listener;
    }

    public SytetixSubscribe(String domain, boolean sub, String name, String subscriptionType) {
        super(ApplicationEvents.UNIT_SUBSCRIBE_RECIEVED);
        this.domain = domain;
        this.name = name;
        this.subscriptionType = subscriptionType;
        if (sub) {
            action = ACTION_SUBSCRIBE;
        } else {
            action = "unsubscribe";
        }
    }

    @Override
    public void prepareRequest() {
        // A new id comes from UidUtils on every call, so rebuilding replaces the id too. The
        // target is "subscriber." plus the domain, e.g. domain "x" gives "subscriber.x".
        List<Attribute> attributes = new ArrayList(3);
        attributes.add(new Attribute("id", null, UidUtils.getUid()));
        attributes.add(new Attribute("to", null, "subscriber." + domain));
        attributes.add(new Attribute("type", null, "set"));
        // Only name is XML-escaped, so "a&b" is sent as "a&amp;b". action is always one of two
        // fixed words, and subscriptionType is inserted as given.
        String content = "<iq >" + "<scope xmlns=\"http://sytetix.com/" + "subscriber/scope\" action=\"" + action + "\" type=\"" + subscriptionType + "\"" + " name=\"" + XMLUtils.xmlEscape(name) + "\"/>" + "</iq>";
        // Stored in the inherited field, so later getStanza calls reuse this stanza instead of
        // rebuilding it.
        this.stanza = new Stanza("iq", "", "", content, attributes);
        Logger.debug(SOURCE, "prepareRequest " + this.stanza.getXml());
    }

    @Override
    public void handleResponse(Stanza stanza, AccountConnection state) {
        // The reply's content is only logged; the listener is called whatever it holds, with true
        // only for a subscribe.
        Logger.debug(SOURCE, "handleResponse " + stanza.getXml());
        if (subsribeListener != null) {
            subsribeListener.onUserSubscribed(name, ACTION_SUBSCRIBE.equals(action));
        }
        // The type is compared case-insensitively, so "Group" also triggers the broadcast, while
        // an unsubscribe never does.
        if (action.equals(ACTION_SUBSCRIBE) && "group".equalsIgnoreCase(subscriptionType)) {
            Intent intent = new Intent("com.sytetix.library.userFromUnitReceived");
            intent.putExtra("com.sytetix.library.extraActionType", 4);
            // the unit name is the part after the first '+', if any
            intent.putExtra("com.sytetix.library.extraUnitName", name.indexOf("+") != -1 ? name.substring(name.indexOf("+") + 1, name.length()) : name);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only receivers holding the named permission get this broadcast; the context comes
            // from SytetixService's static accessor.
            SytetixService.getContext().sendBroadcast(intent, "com.sytetix.library.permission.ACCESS_SYTETIX_RECEIVERS");
        }
    }

}
