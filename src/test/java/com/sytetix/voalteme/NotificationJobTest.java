/*
 * Logs alice in, has bob send one text while her home screen is in front, then sends another after
 * the app goes to the background. After each text it reads Robolectric's record of posted
 * notifications. The notification's content intent is checked for its target, then sent, and the
 * host is polled until bob's chat with the text is on top. The lines helper reads the inbox lines
 * from a notification's extras.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.sytetix.voalteme.activity.ChatSytetixMeActivity;
import com.sytetix.voalteme.activity.MainSytetixMeActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import server.XmppClient;

import static com.sytetix.voalteme.LoginJobTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: a text from bob while the app is in the background raises the status-bar notification, whose opening leads
 * through the launcher screen to bob's chat. A text while the app is in front raises none.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private final AppHost host = new AppHost();

    @Test
    public void notifiesInTheBackgroundAndOpensTheChat() throws Exception {
        StubServer server = AppHost.freshServer();
        XmppClient bob = server.connect("bob");
        Activity home = LoginJobTest.loggedIn(host, "alice");
        host.realTime();
        // The shadow records the notifications posted through this manager, so the counts below
        // reflect what the app raised after login.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));

        // in front: the text is listed, and no notification is raised
        bob.sendMessage("alice", "Rounds start at nine");
        ListView list = ((TextListSytetixMeActivity) home).getListView();
        assertTrue(host.screen(), host.runUntil(() -> viewWithText(list, "Rounds start at nine") != null, 10000));
        // The text is seen first, then another second passes, so a notification posted late would
        // still be counted by the check below.
        host.runUntil(() -> false, 1000);
        assertEquals(0, notifications.getAllNotifications().size());

        // in the background (Home pressed): the next text raises the notification
        host.toBackground();
        bob.sendMessage("alice", "Please call me about bed 4");
        // Exactly one is expected, which also confirms the foreground text left none behind.
        assertTrue("notified", host.runUntil(() -> notifications.getAllNotifications().size() == 1, 10000));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New message", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Bob Brown (MD, ICU)", String.valueOf(notification.tickerText));
        assertTrue(lines(notification).contains("Bob Brown (MD, ICU)"));

        // opening it: the launcher screen, then bob's chat with the text
        assertEquals(MainSytetixMeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sending the pending intent runs it as tapping the notification would, starting the
        // launcher screen named above.
        notification.contentIntent.send();
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof ChatSytetixMeActivity
                && host.screen().contains("Please call me about bed 4"), 10000));
        assertTrue(host.screen(), host.screen().contains("Bob Brown"));
        // getActiveNotifications lists those still showing, so this checks the app cancelled the
        // notification once the chat opened.
        assertEquals("the notification is cleared", 0, notifications.getActiveNotifications().length);
        bob.close();
    }

    private static List<String> lines(Notification notification) {
        List<String> out = new ArrayList<>();
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // When there are no inbox lines the result is an empty list, so the contains check above
        // fails instead of throwing.
        if (lines != null) {
            for (CharSequence line : lines) {
                out.add(String.valueOf(line));
            }
        }
        return out;
    }
}
