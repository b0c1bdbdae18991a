/*
 * Checks presence in both directions between alice in the app and bob as a plain XMPP client on
 * the stub server. Alice's status radios are clicked, and each change is awaited twice: in the
 * server's last presence for alice and among the stanzas bob receives after the click. Alice's
 * directory is then opened, and bob's own presence change is read from the section heading above
 * his row. The server field is set in the @Before method, and fromAlice needs it to build alice's
 * JID.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.sytetix.voalteme.dialogs.SytetixMeStatusDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import server.Xml;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Status and presence: alice sets busy, then available, in the home screen's status dialog; the server and bob, who
 * is subscribed to her, get each presence. Bob goes busy: alice's directory row for him shows busy.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppHost.freshServer();
    }

    @Test
    public void setsOwnPresenceAndSeesBobs() throws Exception {
        XmppClient bob = server.connect("bob");
        // Bob subscribes before alice logs in, so her first presence is among the stanzas he
        // receives.
        bob.subscribe("alice");
        Activity home = LoginJobTest.loggedIn(host, "alice");
        // In XMPP a presence with no type attribute is an available one, so this waits for alice's
        // first online presence.
        assertNotNull("bob sees alice come online", bob.await(p -> fromAlice(p) && p.attr("type") == null, 10000));

        home.findViewById(R.id.button_status).performClick();
        host.step();
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status instanceof SytetixMeStatusDialog && status.isShowing());

        // The count taken before the click marks where new stanzas start, so an earlier presence
        // with the same show cannot satisfy the wait.
        int seen = bob.received().size();
        ((RadioButton) status.findViewById(R.id.radio_button_busy)).performClick();
        // Busy goes out as the XMPP show value dnd and available as chat. The show helper returns
        // null while the server holds no presence for alice, so the poll keeps waiting.
        assertTrue("the server has alice busy", host.runUntil(() -> "dnd".equals(show(server.lastPresence("alice"))), 10000));
        assertNotNull("bob sees alice busy", awaitPresence(bob, seen, "dnd"));

        seen = bob.received().size();
        ((RadioButton) status.findViewById(R.id.radio_button_available)).performClick();
        assertTrue("the server has alice available", host.runUntil(() -> "chat".equals(show(server.lastPresence("alice"))), 10000));
        assertNotNull("bob sees alice available", awaitPresence(bob, seen, "chat"));
        status.findViewById(R.id.button_close).performClick();
        host.step();

        DirectoryActivity directory = LoginJobTest.openDirectory(host, home);
        String available = directory.getString(R.string.available);
        String busy = directory.getString(R.string.busy);
        // Bob must first be listed under the available heading, so the switch to busy below is a
        // real change the screen has to follow.
        assertTrue(host.screen(), host.runUntil(() -> available.equals(shownPresence(directory, "Bob Brown")), 20000));
        bob.sendPresence("dnd", "In surgery");
        assertTrue(host.screen(), host.runUntil(() -> busy.equals(shownPresence(directory, "Bob Brown")), 10000));
        bob.close();
    }

    /** A presence of alice's with this show that bob receives after the first {@code seen} stanzas, or null. */
    private Xml.El awaitPresence(XmppClient bob, int seen, String show) throws InterruptedException {
        // Any matching stanza at an index below seen is rejected, so only presences bob receives
        // after the click count.
        return bob.await(p -> fromAlice(p) && show.equals(show(p)) && bob.received().indexOf(p) >= seen, 10000);
    }

    private boolean fromAlice(Xml.El stanza) {
        // startsWith accepts alice's full JID, whatever resource follows her bare JID.
        return stanza.localName().equals("presence") && stanza.attr("from") != null
                && stanza.attr("from").startsWith(server.jid("alice"));
    }

    private static String show(Xml.El presence) {
        Xml.El show = presence == null ? null : presence.child("show");
        return show == null ? null : show.text();
    }

    /** The presence heading the directory shows over this user's shown row (the nearest heading at or above it), or null. */
    private static String shownPresence(DirectoryActivity directory, String name) {
        ListView list = directory.getListView();
        View row = LoginJobTest.listRow(list, name);
        // Walks from the row's child index up to the list's first child. For example, a row at
        // child 3 with a visible heading on child 1 checks children 3, 2 and 1 and returns child
        // 1's text. A null row starts the loop at -1, so it never runs. Only laid-out children are
        // searched, so a heading scrolled off the top gives null.
        for (int i = row == null ? -1 : list.indexOfChild(row); i >= 0; i--) {
            TextView heading = list.getChildAt(i).findViewById(R.id.text_view_presence_header);
            if (heading != null && heading.getVisibility() == View.VISIBLE) {
                return heading.getText().toString();
            }
        }
        return null;
    }
}
