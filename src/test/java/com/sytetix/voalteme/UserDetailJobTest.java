/*
 * Opens bob's details from the directory, checks the fields shown, then taps Messages and checks
 * the chat that opens. bob's client connects first, so the presence text can become available once
 * the details screen subscribes to him; the other fields are checked only after that wait. The
 * chat intent's sytetixMyChatIds extra must hold exactly bob's jid, and after one more step both
 * the details screen and the directory must be destroyed.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.StubServer;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: a user's details from the directory thumbnail (no favorites stored), then a chat with that user from the details. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailJobTest {
    private final AppHost host = new AppHost();

    /**
     * Fails with ClassCastException if the id is not a TextView, or NullPointerException if the
     * screen has no such view.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDetailsAndOpensChat() throws Exception {
        StubServer server = AppHost.freshServer();
        XmppClient bob = server.connect("bob");
        DirectoryActivity directory = LoginJobTest.openDirectory(host, LoginJobTest.loggedIn(host, "alice"));
        Activity details = LoginJobTest.openDetails(host, directory, "Bob Brown");

        // bob's presence comes from the server once the details subscribe to him
        String available = details.getString(R.string.available);
        // Polls up to 10 s for the presence text to become the app's available string.
        assertTrue(host.screen(), host.runUntil(() -> available.equals(text(details, R.id.text_view_presence)), 10000));
        assertEquals("Bob Brown", text(details, R.id.text_view_name));
        assertEquals("MD", text(details, R.id.text_view_title));
        assertEquals("ICU, Main", text(details, R.id.text_view_unit));
        assertEquals("Ext. 555-1002", text(details, R.id.text_view_extension));
        assertEquals(details.getString(R.string.not_a_favorite), text(details, R.id.text_view_is_favorite));

        details.findViewById(R.id.button_messages).performClick();
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        Activity chat = host.top();
        assertEquals(Arrays.asList(server.jid("bob")), chat.getIntent().getCharSequenceArrayListExtra("sytetixMyChatIds"));
        assertTrue(host.screen(), host.screen().contains("Bob Brown"));
        // One step lets the finishing of the earlier screens run before isDestroyed is read.
        host.step();
        assertTrue("details and directory are closed", details.isDestroyed() && directory.isDestroyed());
        bob.close();
    }
}
