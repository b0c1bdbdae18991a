/*
 * Plays both ends of a message exchange in one process. Bob's side builds stanzas with
 * MessageRequest, arrived rewrites each one as the server would deliver it, and Alice's
 * XmppRequestHandlersManager handles it. First the statics that MessageHandler reaches are set by
 * hand and the request framework is registered. Alice's database is then seeded with an
 * undelivered sent message and Bob's user row. After each handled stanza, the stored message and
 * the last newMessageReceived broadcast are read back. The delivery receipt goes first and the
 * read receipt second, and the outbound value is checked after each.
 */
package com.sytetix.service.communication.xmpp.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.googlecode.tellenix.Attribute;
import com.googlecode.tellenix.Stanza;
import com.googlecode.tellenix.XmppAccount;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.beans.SytetixUser;
import com.sytetix.service.SytetixService;
import com.sytetix.service.communication.comm.AndroidExecutionService;
import com.sytetix.service.communication.comm.AndroidResolverFactory;
import com.sytetix.service.communication.framework.ExecutionService;
import com.sytetix.service.communication.framework.RequestManager;
import com.sytetix.service.communication.framework.ResolverFactory;
import com.sytetix.service.communication.framework.util.ServiceRegistry;
import com.sytetix.service.communication.xmpp.handlers.XmppRequestHandlersManager;
import com.sytetix.service.newpersistence.DbUtilHelper;
import com.sytetix.service.newpersistence.SytetixMessagesDb;
import com.sytetix.service.newpersistence.SytetixUsersDb;
import com.sytetix.service.utils.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The delivery receipt, read receipt and chat state that MessageRequest sends are understood by
 * the peer's MessageHandler: the receipts mark the peer's stored message as delivered (outbound 1)
 * and read (outbound 11, with the read time), and the chat state reaches the peer's UI.
 * <p>
 * Bob sends; Alice's side handles what arrives, as XMPPRequestResolver hands it over (the server
 * adds Bob's full JID as "from").
 * </p>
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRequestTest {

    private static final String DOMAIN = "example.test";
    private static final String ALICE = "alice@" + DOMAIN;
    private static final String BOB = "bob@" + DOMAIN;
    private static final String BOB_FULL = BOB + "/android";
    private static final String MESSAGE_ID = "m-42";

    @Test
    public void receiptsAndChatStateAreUnderstoodByThePeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MessageHandler reaches the service's context statically; the rest of the service is not
        // needed, so only the two statics its onCreate would set are set.
        SytetixService.sInstance = Robolectric.buildService(SytetixService.class).get();
        // appContext is private, so it is set through reflection. The target is null because the
        // field is static.
        Field appContext = SytetixService.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(null, app);
        // the handlers look the request framework up when they are made, as the service registers it
        ServiceRegistry.register(ExecutionService.class, new AndroidExecutionService(1));
        ServiceRegistry.register(ResolverFactory.class, new AndroidResolverFactory());
        ServiceRegistry.register(RequestManager.class, new RequestManager());

        // Alice's side: the message she sent Bob, not yet delivered, and Bob in her directory.
        SytetixMessagesDb messages = SytetixMessagesDb.getInstance(app).open();
        SytetixUsersDb users = SytetixUsersDb.getInstance(app).open();
        try {
            // The send date is 60000 ms in the past, well outside the 2000 ms window allowed for
            // the read time below. A read time copied from the send time would therefore fail that
            // check.
            SytetixMessage sent = new SytetixMessage(0, 0, 0, 1, 0, 0, 0, MESSAGE_ID, BOB, "hello",
                    new Date(System.currentTimeMillis() - 60000L), 2);
            sent.setCommunicator(BOB);
            sent.setSender(ALICE);
            messages.add(sent);
            users.addUser(new SytetixUser(BOB, "Bob", "Kay", "", "Bob Kay", "RN", "ICU", "", "456", "",
                    0, 2, 0, 0, 0));
        } finally {
            // Both databases are closed in finally, even when seeding fails. storedMessage reopens
            // the messages database for each read.
            DbUtilHelper.closeDb(users);
            DbUtilHelper.closeDb(messages);
        }

        XmppAccount alice = new XmppAccount();
        alice.setDomain(DOMAIN);
        alice.setJid("alice");
        alice.setFullJid(ALICE + "/android");
        XmppRequestHandlersManager handlers = new XmppRequestHandlersManager();
        // Alice's account gives the handlers her domain and full JID, the receiving side of every
        // stanza below.
        handlers.setXmppAccount(alice);

        // delivery receipt (kind 2)
        Stanza receipt = arrived(new MessageRequest("", null, ALICE, MESSAGE_ID, 2, false).getStanza());
        // XMPPRequestResolver drops the acknowledged request when the first child is <received>
        assertEquals("received", receipt.getDocumentNode().getFirstChild().getLocalName());
        handlers.handleMessage(receipt, BOB_FULL, "ICU");

        // Outbound 1 marks delivery. The broadcast carries the deliveryReceipt flag and the
        // acknowledged id, which identify the message.
        assertEquals(1, storedMessage().getOutbound());
        Intent delivered = lastMessageBroadcast();
        assertTrue(delivered.getBooleanExtra("com.sytetix.library.deliveryReceipt", false));
        assertEquals(MESSAGE_ID, delivered.getStringExtra("com.sytetix.library.id"));

        // read receipt (kind 3)
        long before = System.currentTimeMillis();
        Stanza read = arrived(new MessageRequest("", null, ALICE, MESSAGE_ID, 3, false).getStanza());
        handlers.handleMessage(read, BOB_FULL, "ICU");

        SytetixMessage readMessage = storedMessage();
        assertEquals(11, readMessage.getOutbound());
        long readTime = readMessage.getReadTimeStamp().getTime();
        assertTrue("read time " + new Date(readTime) + " is not the time of sending",
                readTime >= before - 2000L && readTime <= System.currentTimeMillis() + 2000L);
        assertTrue(lastMessageBroadcast().getBooleanExtra("com.sytetix.library.deliveryReadReceipt", false));

        // chat state (kind 4), as UICommunicationEngine.sendChatState sends it
        Stanza composing = arrived(new MessageRequest(SytetixMessage.ChatState.COMPOSING.toString(), null, ALICE,
                String.valueOf(System.currentTimeMillis()), 4, false).getStanza());
        handlers.handleMessage(composing, BOB_FULL, "ICU");

        Intent state = lastMessageBroadcast();
        assertEquals("composing", state.getStringExtra("com.sytetix.library.chatState"));
        // extraFrom is the bare JID, so the handler drops the "/android" resource from BOB_FULL.
        assertEquals(BOB, state.getStringExtra("com.sytetix.library.extraFrom"));
    }

    /**
     * The sent stanza as the receiving side gets it: same XML and root attributes, with the
     * sender's full JID as "from".
     */
    private static Stanza arrived(Stanza sent) {
        // Only id, type and to are copied, and any that the sent stanza lacks are skipped rather
        // than added as null. "from" is then always BOB_FULL.
        List<Attribute> attributes = new ArrayList<Attribute>();
        for (String name : new String[] {"id", "type", "to"}) {
            String value = sent.getAttributeValue(name);
            if (value != null) {
                attributes.add(new Attribute(name, null, value));
            }
        }
        attributes.add(new Attribute("from", null, BOB_FULL));
        // The via is Alice's full JID, the connection the stanza would arrive on.
        return new Stanza(sent.getName(), "", ALICE + "/android", sent.getXml(), attributes);
    }

    /**
     * Reopens the database for each read, so it sees what the handlers wrote. The check fails if
     * no row with MESSAGE_ID exists.
     */
    private static SytetixMessage storedMessage() {
        SytetixMessagesDb messages = SytetixMessagesDb.getInstance(RuntimeEnvironment.getApplication()).open();
        Cursor cursor = null;
        try {
            cursor = messages.getMessage(MESSAGE_ID);
            assertTrue(cursor.moveToFirst());
            return DBUtils.readSytetixMessage(cursor);
        } finally {
            DbUtilHelper.closeCursor(cursor);
            DbUtilHelper.closeDb(messages);
        }
    }

    /**
     * Robolectric keeps every broadcast the application sent. Keeping the last newMessageReceived
     * one gives the broadcast caused by the stanza just handled, because earlier broadcasts stay
     * in the list.
     */
    private static Intent lastMessageBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : broadcasts) {
            if ("com.sytetix.library.newMessageReceived".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull("no message broadcast", last);
        return last;
    }
}
