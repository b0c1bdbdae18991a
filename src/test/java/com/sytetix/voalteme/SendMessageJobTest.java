/*
 * Logs alice in, opens a chat with bob from the directory, and checks sending against an
 * XmppClient connected as bob. Input of only blanks must send and store nothing. A real text must
 * reach bob, and its row's outbound value must change once bob sends a delivery receipt by hand. A
 * /ping command must keep repeating until the chat is closed. The helpers read the directory's
 * cursor rows, the message content provider and the chat adapter's SytetixMessage items, so state
 * is checked beyond the on-screen text.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.sytetix.library.beans.SytetixMessage;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import server.Xml;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job: alice sends bob a text from a new chat; bob receives it; the row goes from sent to delivered. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageJobTest {
    /**
     * Each test instance has its own AppHost.
     */
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void server() throws Exception {
        // Runs before each test, so every test talks to a new stub server.
        server = AppHost.freshServer();
    }

    @Test
    public void sendsATextToBob() throws Exception {
        // Automatic receipts are off, so the message stays in its sent state until the test sends
        // the receipt itself.
        XmppClient bob = server.connect("bob").autoDeliveryReceipts(false);
        String bobJid = server.jid("bob");
        Activity home = LoginJobTest.loggedIn(host, "alice");
        host.realTime();

        // home → New text → directory → bob
        DirectoryActivity directory = LoginJobTest.openDirectory(host, home);
        // Bob's row may not exist right after the directory opens, so this waits up to 20 seconds
        // for it.
        assertTrue(host.screen(), host.runUntil(() -> rowOf(directory, bobJid) >= 0, 20000));
        // rowOf is called again so the tap uses the row's current position.
        tapRow(host, directory.getListView(), rowOf(directory, bobJid));
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        ChatSytetixMeActivity chat = (ChatSytetixMeActivity) host.top();
        EditText input = chat.findViewById(R.id.chat_input);
        Button send = chat.findViewById(R.id.button_send);

        // mistake: only blanks typed; nothing goes out, nothing is stored
        input.setText("   ");
        assertTrue("send is enabled once something is typed", send.isEnabled());
        send.performClick();
        // A condition that is never true just runs the host for the full 1.5 seconds, which gives
        // any send time to happen before the checks.
        host.runUntil(() -> false, 1500);
        assertNull("bob got no text", bob.awaitMessageFrom("alice", 500));
        assertEquals(0, storedFor(chat, bobJid));
        // The field is cleared even though nothing went out.
        assertEquals("", input.getText().toString());

        input.setText("Hello Bob, bed 4 is ready");
        send.performClick();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Hello Bob, bed 4 is ready"), 10000));
        Xml.El got = bob.awaitMessageFrom("alice", 10000);
        assertNotNull("bob receives the text", got);
        assertEquals("Hello Bob, bed 4 is ready", got.child("body").text());
        // The stanza id is later matched against the message uuid in the chat adapter.
        String id = got.attr("id");

        // The label's %s placeholder is stripped, leaving only the fixed text to look for on
        // screen.
        String sent = chat.getString(R.string.sent).replace("%s", "");
        // The row with this id must reach outbound 5 with the sent label shown; after the receipt,
        // it must reach 1.
        assertTrue(host.screen(), host.runUntil(() -> outbound(chat, id) == 5 && host.screen().contains(sent), 10000));
        bob.sendDeliveryReceipt("alice", id);
        String delivered = chat.getString(R.string.delivered).replace("%s", "");
        assertTrue(host.screen(), host.runUntil(() -> outbound(chat, id) == 1 && host.screen().contains(delivered), 10000));
        // Exactly one row is stored, which confirms the blank attempt added none.
        assertEquals(1, storedFor(chat, bobJid));

        // a ping command repeats its text each second until the chat is closed
        input.setText("/ping 1 still there");
        send.performClick();
        // At least two repeats show that the command repeats rather than sending once.
        assertTrue(host.screen(), host.runUntil(() -> pings(bob) >= 2, 10000));
        chat.onBackPressed();
        assertTrue(host.screen(), host.runUntil(() -> host.top() != chat, 10000));
        // Waits 1.2 seconds so a ping already in flight arrives before counting; the next 2.5
        // seconds must then add none.
        host.runUntil(() -> false, 1200);
        int pings = pings(bob);
        host.runUntil(() -> false, 2500);
        assertEquals("no ping after the chat is closed", pings, pings(bob));
        bob.close();
    }

    /** The directory row (list position) that shows this user, or -1. */
    static int rowOf(DirectoryActivity directory, String jid) {
        // Returns the first position whose cursor's jabberId equals jid; it returns -1 if there is
        // no adapter, and skips items that are not Cursors.
        ListView list = directory.getListView();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Cursor && jid.equals(((Cursor) item).getString(((Cursor) item).getColumnIndex("jabberId")))) {
                return i;
            }
        }
        return -1;
    }

    /** A finger down on a row of a list (the directory remembers the row touched), then its click, as a tap does. */
    static void tapRow(AppHost host, ListView list, int position) throws Exception {
        // Selecting the row and then stepping lays it out, so getChildAt can find it.
        list.setSelection(position);
        host.step();
        // Child views are indexed from the first visible row, so position 7 with first visible 5
        // is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The cancel ends the touch without the list firing its own click, so performItemClick
        // yields exactly one click.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, x, y, 0));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static int pings(XmppClient peer) {
        // Counts every message received so far whose body starts with "still there", not just ones
        // arriving after a given moment.
        int pings = 0;
        for (Xml.El e : peer.received()) {
            if (e.localName().equals("message") && e.child("body") != null && e.child("body").text().startsWith("still there")) {
                pings++;
            }
        }
        return pings;
    }

    private static int storedFor(Activity activity, String jid) {
        // Counts all stored messages whose chatThreadId is the jid; try-with-resources closes the
        // cursor.
        try (Cursor c = activity.getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_ALL_MESSAGES, null,
                "chatThreadId = ?", new String[] {jid}, null)) {
            return c.getCount();
        }
    }

    private static int outbound(ChatSytetixMeActivity chat, String uuid) {
        // Returns the outbound value of the first item with this uuid, or -1 if none; the cast
        // requires every item to be a SytetixMessage.
        ListAdapter adapter = chat.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            SytetixMessage m = (SytetixMessage) adapter.getItem(i);
            if (uuid.equals(m.getUuid())) {
                return m.getOutbound();
            }
        }
        return -1;
    }
}
