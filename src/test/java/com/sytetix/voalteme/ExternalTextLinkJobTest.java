/*
 * Exercises a text link arriving from outside the app while a session is live. A link naming an
 * unknown user produces a toast and leaves the conversation list on top; a link naming carol opens
 * her chat, and the first text sent there carries the callback button. Both links are built from
 * AppHost.LINK with action and arg, the second adding callBackURL and buttonLabel, each
 * URI-encoded. A separate XmppClient connected as carol confirms delivery on the server side, and
 * host.outside collects the intents that left the app, which is where the callback tap is
 * observed.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.ChatActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;
import server.Xml;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An outside app opens Sytetix Me with a link naming a user to text, while alice is logged in: a link naming no user
 * of the server only says so; a link naming carol opens her chat, and the first text alice sends there comes with the
 * link's callback button, whose tap hands its URL back to the outside.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalTextLinkJobTest {
    private final AppHost host = new AppHost();
    /**
     * Replaced before each test, so no server state from an earlier test reaches this one.
     */
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppHost.freshServer();
    }

    @Test
    public void opensTheChatALinkNames() throws Exception {
        XmppClient carol = server.connect("carol");
        LoginJobTest.loggedIn(host, "alice");
        host.realTime();

        // mistake: the link names no user of the server
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.LINK + "?action=text&arg=nobody")));
        // The expected toast text comes from the app's own resources, so the check does not depend
        // on the string's wording.
        String unknown = host.top().getString(com.sytetix.voalteme.R.string.unknown_user);
        assertTrue(host.screen(), host.runUntil(() -> unknown.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.screen(), host.top() instanceof TextListSytetixMeActivity);
        // The server records searches; this shows the unknown name was looked up on the server,
        // not rejected locally.
        assertTrue(server.searches().contains("nobody"));
        // The assertion message treats service state 10001 as still logged in: a link naming no
        // user must not end the session.
        assertEquals("still logged in", 10001, LoginJobTest.serviceState());

        String callback = "https://127.0.0.1/ward/bed/4";
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.LINK + "?action=text&arg=carol&callBackURL="
                + Uri.encode(callback) + "&buttonLabel=" + Uri.encode("Back to ward"))));
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof ChatActivity, 10000));
        ChatActivity chat = (ChatActivity) host.top();
        assertEquals("Carol Clark", ((TextView) chat.findViewById(R.id.text_view_title_text)).getText().toString());
        assertTrue(server.searches().contains("carol"));
        assertEquals(10001, LoginJobTest.serviceState());

        ((EditText) chat.findViewById(R.id.chat_input)).setText("On my way to bed 4");
        chat.findViewById(R.id.button_send).performClick();
        // Both the sent text and the label from the buttonLabel parameter must appear in the chat
        // list before delivery is checked.
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.viewWithText(chat.getListView(), "On my way to bed 4") != null
                && LoginJobTest.viewWithText(chat.getListView(), "Back to ward") != null, 10000));
        Xml.El got = carol.awaitMessageFrom("alice", 10000);
        assertNotNull("carol receives the text", got);
        assertEquals("On my way to bed 4", got.child("body").text());
        Button back = (Button) LoginJobTest.viewWithText(chat.getListView(), "Back to ward");
        // The button is found by its label and then checked by id, so a plain text view with the
        // same words would not pass.
        assertEquals(R.id.button_callback, back.getId());

        back.performClick();
        // The newest intent in host.outside is taken as the one the callback tap produced.
        assertTrue(host.screen(), host.runUntil(() -> !host.outside.isEmpty(), 10000));
        Intent out = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(callback, out.getDataString());
    }
}
