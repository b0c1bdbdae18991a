/*
 * Fetches the user directory over XMPP and stores it locally. prepareRequest builds an iq "get"
 * roster query whose "to" and "from" are both the account's own full JID. handleResponse tells the
 * listener whether the reply had the needed parts. It then parses a directory event pushed as an
 * iq "set" into SytetixUser objects and writes them to SytetixUsersDb. Next it moves the
 * connection from Connected to Login_Succeded, and finally it notifies observers of the users
 * content URI.
 */
package com.sytetix.service.communication.xmpp.request;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XMLUtils;
import com.googlecode.tellenix.XmppMalformedException;
import com.googlecode.tellenix.connection.AccountConnection;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.library.events.SytetixEventAuthentication;
import com.sytetix.library.logging.Logger;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.service.SytetixService;
import com.sytetix.service.comm.ApplicationEvents;
import com.sytetix.service.communication.framework.rest.listeners.RosterReceivedListener;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.notificationsevents.SytetixEventManager;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RosterRequest extends XMPPRequest {

    private static final String SOURCE = RosterRequest.class.getSimpleName();

    /**
     * The account's full JID, taken in the constructor and used as both the stanza's "to" and
     * "from".
     */
    private String to;
    /**
     * Users collected from the directory during handleResponse and written to the database in one
     * addUsers call.
     */
    private List<SytetixUser> sytetixUserList;
    private RosterReceivedListener listener;

    public RosterRequest(AccountConnection accountConnection,
            RosterReceivedListener listener){
        super(ApplicationEvents.ROSTER_RECEIVED);
        this.to = accountConnection.getAccount().getFullJid();
        this.state = accountConnection;
        sytetixUserList = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public void prepareRequest() {
        List<Attribute> attributes = new ArrayList<>(3);
        // The fixed id "roster" labels this query instead of a generated UID.
        attributes.add(new Attribute("type", null, "get"));
        attributes.add(new Attribute("id", null, "roster"));
        // The "from" attribute is added after construction because the Stanza constructor only
        // receives the recipient.
        stanza = new Stanza("iq", "", to,
                "<iq><query xmlns=\"jabber:iq:roster\"/></iq>",
                attributes);
        stanza.addAttribute(new Attribute("from", null, to));
        Logger.debug(SOURCE, "prepareRequest " + stanza.getXml());
    }

    @Override
    @SuppressWarnings("PMD")
    public void handleResponse(Stanza recvStanza, AccountConnection accountConnection) {
        Logger.trace(SOURCE, ">> handleResponse()");
        // A reply missing its name, via or type reports failure. Any other reply reports success
        // before its type is checked, but only an iq "set" is parsed. Processing the directory is
        // announced before the success, which ends the login with 10001.
        if(recvStanza.getName() !=null && recvStanza.getVia() != null && recvStanza.getAttribute("type") != null) {
            if ("set".equals(recvStanza.getAttribute("type").getValue()))
                SytetixEventManager.getInstance().postUniqueEvent(new SytetixEventAuthentication(SytetixEventAuthentication.LOGIN_PROCESSING_DIRECTORY, 0L));
            listener.onRosterReceived(true);
            // Only an iq "set" carries the directory event; a "result" or any other type stops
            // here after the listener has been told success.
            if ("iq".equals(recvStanza.getName()) &&
                    "set".equals(recvStanza.getAttribute("type").getValue())) {
                try {
                    Node node = recvStanza.getDocumentNode();
                    // The directory must sit in an "event" child in the "wctpgw:event:directory"
                    // namespace; without one, the method returns early and never writes to the
                    // database or changes the connection state.
                    Node rosterNode = XMLUtils.getFirstChild(node, "wctpgw:event:directory", "event");
                    NodeList rosterListItems = null;
                    if (rosterNode == null) {
                        Logger.info(SOURCE, "handleResponse() > Roster: null");
                        return;
                    }
                    // Items are read only when the first element child is "directory". Otherwise the loop
                    // runs zero times, but the empty list is still written and the state
                    // transition still happens.
                    Node directoryNode = rosterNode.getFirstChild();
                    // Text and whitespace nodes have no local name, so they are skipped to reach
                    // the first element.
                    while (directoryNode != null && directoryNode.getLocalName() == null)
                        directoryNode = directoryNode.getNextSibling();
                    if (directoryNode != null && directoryNode.getLocalName().equalsIgnoreCase("directory"))
                        rosterListItems = directoryNode.getChildNodes();
                    Logger.info(SOURCE, "handleResponse() > Roster items " + rosterListItems);
                    // A null list gives a bound of zero, so no item is read and the empty list is
                    // still stored.
                    for (int index = 0; index < (rosterListItems == null ? 0 : rosterListItems.getLength()); index++) {
                        Node rosterItem = rosterListItems.item(index);
                        // Skips text nodes between items: they have no attributes and no local
                        // name.
                        if (rosterItem.getAttributes() != null && rosterItem.getLocalName() != null) {
                            // Each attribute missing from the item becomes an empty string, so no
                            // field of the user is null.
                            String first = "";
                            if (rosterItem.getAttributes().getNamedItem("first") != null)
                                first = rosterItem.getAttributes().getNamedItem("first").getTextContent();
                            String last = "";
                            if (rosterItem.getAttributes().getNamedItem("last") != null)
                                last = rosterItem.getAttributes().getNamedItem("last").getTextContent();
                            String unit = "";
                            if (rosterItem.getAttributes().getNamedItem("unit") != null)
                                unit = rosterItem.getAttributes().getNamedItem("unit").getTextContent();
                            String title = "";
                            if (rosterItem.getAttributes().getNamedItem("title") != null)
                                title = rosterItem.getAttributes().getNamedItem("title").getTextContent();
                            String tel_no = "";
                            if (rosterItem.getAttributes().getNamedItem("tel_no") != null)
                                tel_no = rosterItem.getAttributes().getNamedItem("tel_no").getTextContent();
                            String nick = "";
                            if (rosterItem.getAttributes().getNamedItem("nick") != null)
                                nick = rosterItem.getAttributes().getNamedItem("nick").getTextContent();
                            String id = "";
                            if (rosterItem.getAttributes().getNamedItem("id") != null)
                                id = rosterItem.getAttributes().getNamedItem("id").getTextContent();
                            String displayName = "";
                            // A nick made only of spaces trims to empty and falls back to the full
                            // name. For example, nick "" with first "Ann" and last "Lee" gives
                            // "Ann Lee", and an item with none of them gives a single space.
                            if (!"".equals(nick.trim()))
                                displayName = nick;
                            else
                                displayName = first + " " + last;
                            // Fields the directory does not provide are left blank or zero.
                            SytetixUser user = new SytetixUser(id, first, last, nick, displayName, title, unit, "", tel_no, "", 0, 0, 0, 0, 0);
                            user.setCapsHash("");
                            sytetixUserList.add(user);
                        }
                    }
                    Logger.info(SOURCE, "handleResponse() > Send Login successful event ");
                    SytetixUsersDb sytetixUsersDb = null;
                    // The finally block closes the database even if opening it or addUsers throws.
                    try {
                        sytetixUsersDb = SytetixUsersDb.getInstance(SytetixService.sInstance.getApplicationContext()).open();
                        sytetixUsersDb.addUsers(sytetixUserList);
                    } finally {
                        DbUtilHelper.closeDb(sytetixUsersDb);
                    }
                    // The transition happens only from Connected; in any other state the users are
                    // still saved but the state is left unchanged.
                    if (accountConnection.getCurrentState() == AccountConnection.State.Connected)
                        accountConnection.transition(AccountConnection.State.Login_Succeded);
                    // Observers of the users URI are told to reload after the write, so they see
                    // the new rows.
                    SytetixService.getContext().getContentResolver().notifyChange(SytetixColumns.UsersColumns.CONTENT_URI, null);
                } catch (XmppMalformedException e) {
                    Logger.exception(SOURCE, e);
                }
                Logger.trace(SOURCE, ">> handleResponse()");
            }
        }
        else{
            listener.onRosterReceived(false);
        }
    }
}
