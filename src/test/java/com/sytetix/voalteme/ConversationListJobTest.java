/*
 * Logs a user in through LoginJobTest and has three other clients text her over the server's XMPP
 * connections. It then drives the conversation list the way a user would: taps, back presses, long
 * presses that open an AlertDialog, and an options menu item. Each step waits through
 * host.runUntil for what the rows show. Stored messages are checked by querying the app's
 * provider.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.ChatActivity;
import com.library.voaltecoreui.activity.TextListActivity;
import com.sytetix.library.providers.columns.SytetixColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation list: bob, carol and dan text alice; she opens two conversations, deletes dan's from its context
 * menu (after first backing out of that menu), then deletes the history from the options menu, which keeps carol's
 * unread one. Deleted conversations come back with only the new messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationListJobTest {
    private final AppHost host = new AppHost();
    /**
     * Replaced before each test, so the data and clients of an earlier test don't reach this one.
     */
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppHost.freshServer();
    }

    @Test
    public void opensAndDeletesConversations() throws Exception {
        TextListActivity home = (TextListActivity) LoginJobTest.loggedIn(host, "alice");
        XmppClient bob = server.connect("bob");
        XmppClient carol = server.connect("carol");
        XmppClient dan = server.connect("dan");
        bob.sendMessage("alice", "Hello from Bob");
        carol.sendMessage("alice", "Hello from Carol");
        dan.sendMessage("alice", "Hello from Dan");
        // All three counts must reach 1 together. Until a row exists, unread() answers -1.
        assertTrue(host.screen(), host.runUntil(() -> unread(home, "Bob Brown") == 1 && unread(home, "Carol Clark") == 1
                && unread(home, "Dan Diaz") == 1, 15000));

        ChatActivity chat = open(home, "Bob Brown", "Hello from Bob");
        // The sender's client waits up to 10 s for an element that has a read child.
        assertNotNull("bob is told alice read his message", bob.await(e -> e.child("read") != null, 10000));
        back(home, chat);
        open(home, "Dan Diaz", "Hello from Dan");
        back(home, host.top());
        // Reading two conversations clears their counts; the third keeps its count of 1.
        assertTrue(host.screen(), host.runUntil(() -> unread(home, "Bob Brown") == 0 && unread(home, "Dan Diaz") == 0, 10000));

        // Backing out of the context menu deletes nothing.
        AlertDialog menu = contextMenu(home, "Carol Clark");
        menu.cancel();
        // A condition that is never true makes runUntil simply run steps for 1.5 s, leaving time
        // for any deletion before the checks.
        host.runUntil(() -> false, 1500);
        assertEquals(1, unread(home, "Carol Clark"));
        assertEquals(1, stored("carol"));

        ListView items = contextMenu(home, "Dan Diaz").getListView();
        // Position 0 is the delete item, as contextMenu() has already checked.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        assertTrue(host.screen(), host.runUntil(() -> row(home, "Dan Diaz") == null, 10000));
        assertEquals(0, stored("dan"));
        assertNotNull(row(home, "Bob Brown"));

        // Delete history: the read conversation goes, carol's unread one stays.
        shadowOf(home).clickMenuItem(R.id.menu_delete_text_history);
        assertTrue(host.screen(), host.runUntil(() -> row(home, "Bob Brown") == null, 10000));
        assertEquals(1, unread(home, "Carol Clark"));
        assertEquals(0, stored("bob"));
        assertEquals(1, stored("carol"));

        // A deleted conversation starts again with only what comes after.
        bob.sendMessage("alice", "Bob again");
        dan.sendMessage("alice", "Dan again");
        assertTrue(host.screen(), host.runUntil(() -> unread(home, "Bob Brown") == 1 && unread(home, "Dan Diaz") == 1, 15000));
        // The old message must not come back when the chat is reopened.
        assertNull(LoginJobTest.viewWithText(open(home, "Bob Brown", "Bob again").getListView(), "Hello from Bob"));
        back(home, host.top());
        assertNull(LoginJobTest.viewWithText(open(home, "Dan Diaz", "Dan again").getListView(), "Hello from Dan"));
    }

    /** The conversation row shown under this name, or null. */
    private static View row(TextListActivity home, String name) {
        return LoginJobTest.listRow(home.getListView(), name);
    }

    /** The unread count a row shows (0 when none is shown), -1 without the row. */
    private static int unread(TextListActivity home, String name) {
        View row = row(home, name);
        if (row == null) {
            return -1;
        }
        android.widget.TextView count = row.findViewById(R.id.text_view_unread_indicator);
        // A hidden indicator counts as 0. A shown one is parsed, so a text that is not a number
        // throws.
        return count.getVisibility() == View.VISIBLE ? Integer.parseInt(count.getText().toString()) : 0;
    }

    /** Taps a conversation and returns its chat once it shows the given message. */
    private ChatActivity open(TextListActivity home, String name, String shows) throws Exception {
        LoginJobTest.tap(home.getListView(), row(home, name));
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof ChatActivity
                && LoginJobTest.viewWithText(((ChatActivity) host.top()).getListView(), shows) != null, 10000));
        return (ChatActivity) host.top();
    }

    private void back(TextListActivity home, Activity chat) throws Exception {
        // onBackPressed finishes the chat; the host's next step closes it and resumes the list.
        chat.onBackPressed();
        assertTrue(host.screen(), host.runUntil(() -> host.top() == home, 10000));
    }

    /** Long-presses a conversation; returns the context menu shown. */
    private AlertDialog contextMenu(TextListActivity home, String name) throws Exception {
        assertTrue(row(home, name).performLongClick());
        // One step lets the long press's dialog be created and shown before it is read.
        host.step();
        // getLatestDialog is process-wide, so the cast relies on the long press having made the
        // newest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(home.getString(R.string.label_delete_conversation), menu.getListView().getAdapter().getItem(0).toString());
        return menu;
    }

    /** Stored messages of alice's conversation with a user. */
    private int stored(String user) {
        // Counts every stored message whose communicator is the user's JID on this server, read or
        // unread.
        try (Cursor c = host.top().getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_ALL_MESSAGES, null,
                "communicator = ?", new String[] {server.jid(user)}, null)) {
            return c.getCount();
        }
    }
}
