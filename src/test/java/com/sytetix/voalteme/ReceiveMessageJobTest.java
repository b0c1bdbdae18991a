/*
 * Drives one end-to-end run against a fresh StubServer, with bob's XmppClient sending texts while
 * AppHost steps the logged-in app. Each step waits with runUntil for a condition read from the
 * content provider, the home list or the chat list. The helpers only read state: cipherText
 * queries the stored row, unread reads a row's indicator, quickResponses finds the visible
 * quick-response child, and has scans what bob's client has received so far. The order matters,
 * because the chat is opened from the row the first text creates, and every later question goes to
 * that open chat.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.ui.QuickResponseLayout;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import server.StubServer;
import server.Xml;
import server.XmppClient;

import static com.sytetix.voalteme.LoginJobTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job: a text from bob is stored encrypted, listed unread on the home screen, shown decrypted in the chat, whose
 * opening sends bob the read receipt; a question brings the quick responses, which close, and answer with one tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageJobTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void receivesATextFromBob() throws Exception {
        StubServer server = AppHost.freshServer();
        XmppClient bob = server.connect("bob");
        Activity home = LoginJobTest.loggedIn(host, "alice");
        // From here the device clock runs, so the app's timers fire during the waits; the
        // quick-response tap further on depends on that elapsed time.
        host.realTime();

        String text = "Patient in bed 4 is asking for you";
        // The returned stanza id is the key for the later checks: it is the stored row's uuid and
        // the id the read receipt must name.
        String id = bob.sendMessage("alice", text);

        // stored, its content encrypted at rest
        assertTrue("stored encrypted", host.runUntil(() -> cipherText(home, id) != null, 10000));
        // cipherText only matches a row whose encryptionState is 0, so these checks read the
        // stored column rather than the plain body; neither the whole text nor a fragment of it
        // may appear there.
        assertFalse(cipherText(home, id).contains(text));
        assertFalse(cipherText(home, id).contains("bed 4"));

        // listed on the home screen, decrypted, from Bob Brown, with one unread
        ListView conversations = ((TextListSytetixMeActivity) home).getListView();
        // On failure the message is host.screen(), so the report shows what was on screen instead.
        assertTrue(host.screen(), host.runUntil(() -> viewWithText(conversations, text) != null, 10000));
        View row = LoginJobTest.listRow(conversations, text);
        assertNotNull(host.screen(), viewWithText(row, "Bob Brown"));
        // The indicator must be visible and read exactly 1 for the single text received.
        assertEquals("1", unread(row));

        // opening the conversation shows the text and tells bob it was read
        LoginJobTest.tap(conversations, row);
        // The chat must come to the top within 10 s; the cast on the next line relies on this.
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        ChatSytetixMeActivity chat = (ChatSytetixMeActivity) host.top();
        assertTrue(host.screen(), host.runUntil(() -> viewWithText(chat.getListView(), text) != null, 10000));
        // One stanza must carry both a read and a received child, with received naming the id of
        // the first text, so a delivery receipt without read does not pass.
        assertTrue("bob gets the read receipt", host.runUntil(() -> has(bob, e -> e.child("read") != null
                && e.child("received") != null && id.equals(e.child("received").attr("id"))), 10000));

        // a question brings the quick responses; Close takes them away
        bob.sendMessage("alice", "Can you come to the ICU?");
        // quickResponses only counts the row while isShown() holds, so this waits until it is
        // actually displayed.
        assertTrue(host.screen(), host.runUntil(() -> quickResponses(chat) != null, 10000));
        quickResponses(chat).findViewById(R.id.button_close).performClick();
        assertTrue(host.screen(), host.runUntil(() -> quickResponses(chat) == null, 5000));

        // one tap on Yes answers the next question
        bob.sendMessage("alice", "Is bed 4 free?");
        assertTrue(host.screen(), host.runUntil(() -> quickResponses(chat) != null, 10000));
        host.runUntil(() -> false, 500); // alice reads the question (the answers ignore taps within 300 ms of the last)
        quickResponses(chat).findViewById(R.id.button_yes_qr).performClick();
        // The expected body is the app's own yes string, so the match follows the resource rather
        // than a fixed word.
        String yes = chat.getString(R.string.yes);
        assertTrue("bob gets the answer", host.runUntil(() -> has(bob, e -> e.child("body") != null
                && yes.equals(e.child("body").text())), 10000));
        // After the answer the row must go away by itself, without Close being pressed.
        assertTrue(host.screen(), host.runUntil(() -> quickResponses(chat) == null, 5000));

        // back on the home screen the conversation is read
        chat.onBackPressed();
        assertTrue(host.screen(), host.runUntilTop(TextListSytetixMeActivity.class, 10000));
        ListView list = ((TextListSytetixMeActivity) host.top()).getListView();
        // The row is found by the sender's name rather than by a message text; unread returns null
        // once the indicator is no longer visible.
        assertTrue(host.screen(), host.runUntil(() -> viewWithText(list, "Bob Brown") != null
                && unread(LoginJobTest.listRow(list, "Bob Brown")) == null, 10000));
        bob.close();
    }

    /** Whether the user got a stanza like this so far. */
    private static boolean has(XmppClient user, Predicate<Xml.El> match) {
        // received() holds every stanza the client got so far, so an empty history gives false and
        // runUntil keeps polling.
        return user.received().stream().anyMatch(match);
    }

    /**
     * Returns the cipherText column of the message with this uuid and encryptionState 0, or null
     * while no such row exists yet, which is what the runUntil above polls on; try-with-resources
     * closes the cursor.
     */
    private static String cipherText(Activity activity, String uuid) {
        try (Cursor c = activity.getContentResolver().query(SytetixColumns.UserMessageColumns.CONTENT_URI_ALL_MESSAGES, null,
                "uuid = ? AND encryptionState = 0", new String[] {uuid}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("cipherText")) : null;
        }
    }

    /** The unread count a conversation row shows, or null. */
    private static String unread(View row) {
        TextView indicator = row.findViewById(R.id.text_view_unread_indicator);
        // An indicator that is invisible or gone counts as no unread count.
        return indicator.getVisibility() == View.VISIBLE ? indicator.getText().toString() : null;
    }

    /** The quick-response row the chat shows, or null. */
    private static QuickResponseLayout quickResponses(ChatSytetixMeActivity chat) {
        // Only the children currently laid out in the list are scanned, and a quick-response view
        // that exists but is not shown counts as absent, so the Close check passes once it is
        // hidden.
        ViewGroup list = chat.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof QuickResponseLayout && list.getChildAt(i).isShown()) {
                return (QuickResponseLayout) list.getChildAt(i);
            }
        }
        return null;
    }
}
