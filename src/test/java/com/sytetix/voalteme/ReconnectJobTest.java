/*
 * Checks recovery after the StubServer kicks alice's stream while the home screen is open. The
 * test first sees the notification banner go from visible with text, then waits for the server to
 * record a check of the session id it handed out. Finally it waits for the service state, the
 * server's online flag and the hidden banner to hold together. The last assertion requires the
 * same home activity on top, so recovery must not pass through another screen.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Job: the server drops alice's stream; the home screen shows the reconnect banner while the app checks its session
 * id and logs back in by itself, and hides it once she is online again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectJobTest {
    private final AppHost host = new AppHost();

    @Test
    public void logsBackInWhenTheServerDropsTheStream() throws Exception {
        StubServer server = AppHost.freshServer();
        Activity home = LoginJobTest.loggedIn(host, "alice");
        View banner = home.findViewById(R.id.layout_include_notification_row);
        TextView message = banner.findViewById(R.id.notification_text_message);
        // The banner must start hidden, so its showing later is caused by the kick.
        assertTrue(host.screen(), host.runUntil(() -> banner.getVisibility() != View.VISIBLE, 5000));
        String sid = server.sessionId("alice");
        assertTrue("a session id from the device map", sid != null);

        server.kick("alice", "system-shutdown", null);
        assertTrue(host.screen(), host.runUntil(() -> banner.getVisibility() == View.VISIBLE && message.getText().length() > 0, 10000));
        // The server must record a check of the very sid it gave out before the kick, with up to
        // 20 s allowed.
        assertTrue("the session id is checked", host.runUntil(() -> server.sidChecks().contains(sid), 20000));
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.serviceState() == 10001 && server.isOnline("alice")
                && banner.getVisibility() != View.VISIBLE, 40000));
        assertTrue(host.screen(), host.top() == home && home instanceof TextListSytetixMeActivity);
    }
}
