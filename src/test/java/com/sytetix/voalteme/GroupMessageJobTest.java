/*
 * Builds a group message in the directory's group mode and follows it through delivery, the
 * conversation list and the stored messages. bob and carol connect as XmppClients before alice
 * logs in, so each can wait for the text on the server side. send is shared by both texts: it
 * types, sends, waits for the bubble, then checks every member got the same body from alice under
 * one id. rowShows reads the home list's row for the group's name. The test ends by querying the
 * content provider for rows whose communicator is both JIDs joined by a comma, expecting exactly
 * two.
 */
package com.sytetix.voalteme;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.ChatActivity;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.library.voaltecoreui.activity.TextListActivity;
import com.sytetix.library.providers.columns.SytetixColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import server.Xml;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Group message: in the directory's group mode alice ticks bob (after unticking him once by mistake) and, found by a
 * search, carol, then Done; her text reaches each of them, and the chat and the conversation list keep it as one
 * thread, which a second text from the list's row continues.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageJobTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppHost.freshServer();
    }

    @Test
    public void sendsOneMessageToSeveralUsers() throws Exception {
        XmppClient bob = server.connect("bob");
        XmppClient carol = server.connect("carol");
        TextListActivity home = (TextListActivity) LoginJobTest.loggedIn(host, "alice");
        host.realTime();
        DirectoryActivity directory = LoginJobTest.openDirectory(host, home);
        ListView users = directory.getListView();
        // Waits for bob's row before entering group mode, because the taps below need the row to
        // exist.
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.listRow(users, "Bob Brown") != null, 10000));

        directory.findViewById(R.id.button_group).performClick();
        host.step();
        // button_keypad acts as Done in group mode: shown at once but disabled until a user is
        // ticked.
        View done = directory.findViewById(R.id.button_keypad);
        assertTrue(done.isShown());
        assertFalse("Done waits for a ticked user", done.isEnabled());
        // bob ticked and unticked by mistake, then ticked
        LoginJobTest.tap(users, LoginJobTest.listRow(users, "Bob Brown"));
        host.step();
        LoginJobTest.tap(users, LoginJobTest.listRow(users, "Bob Brown"));
        host.step();
        // After the untick Done is disabled again, so no ticked user remains.
        assertFalse(done.isEnabled());
        LoginJobTest.tap(users, LoginJobTest.listRow(users, "Bob Brown"));
        host.step();
        assertTrue(done.isEnabled());
        // The check mark must be shown inside bob's current row, not only inferred from Done being
        // enabled.
        assertTrue(LoginJobTest.listRow(users, "Bob Brown").findViewById(R.id.image_view_checked).isShown());

        // carol, from another unit, found by a search
        directory.findViewById(R.id.image_button_search).performClick();
        host.step();
        ((EditText) directory.findViewById(R.id.edit_text_search)).setText("Carol");
        // carol is in another unit, so her row appears only once the search text is applied.
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.listRow(users, "Carol Clark") != null, 15000));
        LoginJobTest.tap(users, LoginJobTest.listRow(users, "Carol Clark"));
        host.step();
        // Cancelling the search must keep carol ticked; the wait needs the unfiltered list with
        // bob back before Done is pressed.
        directory.findViewById(R.id.button_cancel_search).performClick();
        assertTrue(host.screen(), host.runUntil(() -> done.isShown() && LoginJobTest.listRow(users, "Bob Brown") != null, 10000));
        done.performClick();
        assertTrue(host.screen(), host.runUntilTop(ChatActivity.class, 10000));
        ChatActivity chat = (ChatActivity) host.top();
        assertTrue(host.screen(), host.screen().contains("Bob Brown, Carol Clark"));

        String id = send(chat, "Team meeting at 3", bob, carol);
        chat.onBackPressed();
        String group = "Bob Brown, Carol Clark";
        assertTrue(host.screen(), host.runUntil(() -> host.top() == home
                && rowShows(home, group, "Team meeting at 3"), 10000));
        // Exactly one row: the group is one conversation, not one per member.
        assertEquals("one conversation", 1, home.getListView().getAdapter().getCount());

        // the thread goes on from its row in the list
        LoginJobTest.tap(home.getListView(), LoginJobTest.listRow(home.getListView(), group));
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof ChatActivity
                && LoginJobTest.viewWithText(((ChatActivity) host.top()).getListView(), "Team meeting at 3") != null, 10000));
        chat = (ChatActivity) host.top();
        String second = send(chat, "Bring the charts", bob, carol);
        // Each send yields a new id; the same id twice would mean the second text reused the first
        // message's.
        assertFalse(id.equals(second));
        chat.onBackPressed();
        assertTrue(host.screen(), host.runUntil(() -> host.top() == home
                && rowShows(home, group, "Bring the charts"), 10000));
        assertEquals("one conversation", 1, home.getListView().getAdapter().getCount());
        // A group's communicator is the members' JIDs joined by a comma, bob first; two rows means
        // one per sent text, nothing stored again per member.
        try (Cursor stored = home.getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_ALL_MESSAGES, null,
                "communicator = ?", new String[] {server.jid("bob") + "," + server.jid("carol")}, null)) {
            assertEquals("stored once each, under the group", 2, stored.getCount());
        }
    }

    /** Whether the conversation list's row of this name shows this text. */
    private static boolean rowShows(TextListActivity home, String name, String text) {
        // The name locates the row; the text must then be found inside that same row, not
        // elsewhere in the list.
        View row = LoginJobTest.listRow(home.getListView(), name);
        return row != null && LoginJobTest.viewWithText(row, text) != null;
    }

    /** Types and sends a text in a group chat; each member receives it from alice with the same id, which is returned. */
    private String send(ChatActivity chat, String text, XmppClient... members) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_input)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.viewWithText(chat.getListView(), text) != null, 10000));
        String id = null;
        // Each member waits for a message whose body equals this text, skipping any other stanza;
        // id starts null, so the first member sets it and every later one must match.
        for (XmppClient member : members) {
            Xml.El got = member.await(e -> e.localName().equals("message") && e.child("body") != null
                    && text.equals(e.child("body").text()), 10000);
            assertNotNull(member.jid() + " receives the text", got);
            // startsWith allows a resource after the bare JID in the full from address.
            assertTrue(got.attr("from").startsWith(server.jid("alice")));
            assertTrue(id == null || id.equals(got.attr("id")));
            id = got.attr("id");
        }
        return id;
    }
}
