/*
 * Opens the feedback screen from the home screen's status dialog and submits twice through the
 * keyboard's send action, first blank text, then real text. The blank attempt must leave the
 * server's feedback list empty and open no dialog; the real one must produce exactly one record
 * with the user name, a JID and a description that begins with the typed words and goes on to name
 * the user.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Feedback from the status dialog: empty feedback is refused (nothing sent); typed feedback reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppHost.freshServer();
    }

    @Test
    public void sendsFeedback() throws Exception {
        Activity home = LoginJobTest.loggedIn(host, "alice");
        home.findViewById(R.id.button_status).performClick();
        // One step lets the click create its dialog before ShadowDialog.getLatestDialog reads it.
        host.step();
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        status.findViewById(R.id.linear_layout_button_feedback).performClick();
        assertTrue(host.screen(), host.runUntilTop(FeedbackActivity.class, 10000));
        Activity feedback = host.top();
        EditText text = feedback.findViewById(R.id.edit_text_feedback);

        // Empty feedback is refused: nothing goes to the server, no dialog.
        text.setText("  ");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A condition that is never true just runs the host for 1.5 seconds, giving a wrongly sent
        // feedback time to reach the server before the count is read.
        host.runUntil(() -> false, 1500);
        assertEquals(0, server.feedback().size());
        // host.screen() marks an open dialog with "-- dialog", so its absence means the blank text
        // opened none.
        assertTrue(host.screen(), !host.screen().contains("-- dialog"));

        text.setText("The unit list loads fast");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue("the server gets the feedback", host.runUntil(() -> server.feedback().size() == 1, 10000));
        List<StubServer.Feedback> got = server.feedback();
        assertEquals("alice", got.get(0).user);
        // The trailing space in the prefix requires more text after the typed words; the next
        // assertion expects the user's full name there.
        assertTrue(got.get(0).desc, got.get(0).desc.startsWith("The unit list loads fast "));
        assertTrue(got.get(0).desc, got.get(0).desc.contains("Alice Adams"));
        assertTrue(got.get(0).jid, got.get(0).jid.startsWith(server.jid("alice")));

        String thanks = feedback.getString(R.string.feedback_thanks);
        // The thanks string must appear wrapped in parentheses in host.screen() while no dialog is
        // open, and the feedback screen must still be on top.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("(" + thanks + ")") && !host.screen().contains("-- dialog"), 10000));
        assertTrue(host.top() instanceof FeedbackActivity);
    }
}
