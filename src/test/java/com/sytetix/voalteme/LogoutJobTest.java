/*
 * Drives alice through a login, an incoming text from bob, reopening the deep link, a cancelled
 * logout and a confirmed logout, all against a fresh stub server. Each step acts on real views and
 * dialogs, then polls the app with host.runUntil until the expected screen, server state or stored
 * data appears or the time runs out. The helpers stored and rows read through the top activity's
 * preferences and content resolver, so an activity must be on top whenever they are called.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;
import com.sytetix.voalteme.dialogs.SytetixMeStatusDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: the link opened again while logged in keeps alice logged in; logging out from the status dialog (cancelled
 * once first) logs her device off the server and clears what the app stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void logsOutFromTheStatusDialog() throws Exception {
        StubServer server = AppHost.freshServer();
        XmppClient bob = server.connect("bob");
        Activity home = LoginJobTest.loggedIn(host, "alice");
        bob.sendMessage("alice", "Shift handover at 7");
        // A stored message row shows the session is live before the link is reopened. It also
        // gives the later "messages cleared" check something to clear.
        assertTrue("the text is stored", host.runUntil(() -> rows(SytetixColumns.UserMessageColumns.CONTENT_URI) > 0, 10000));

        // the same link again: the splash leads back to the home screen, still logged in
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.LINK)));
        assertTrue(host.screen(), host.runUntilTop(TextListSytetixMeActivity.class, 10000));
        // The condition never holds, so this only lets two seconds pass. Any late screen change
        // can then happen before the top screen is checked again.
        host.runUntil(() -> false, 2000);
        assertTrue(host.screen(), host.top() instanceof TextListSytetixMeActivity);
        assertEquals(10001, LoginJobTest.serviceState());
        assertTrue(SytetixCoreApp.getInstance().getCommunicationService().isLoggedIn());
        assertTrue(server.isOnline("alice"));
        // Reopening the link may have put a different home activity on top, so the clicks below
        // must use this one.
        home = host.top();

        // Log out, then Cancel in the confirmation: nothing happens, the dialog shows Available again
        home.findViewById(R.id.button_status).performClick();
        host.step();
        SytetixMeStatusDialog status = (SytetixMeStatusDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) status.findViewById(R.id.radio_button_logout)).performClick();
        host.step();
        // In this confirmation the positive button is the one that cancels. The checks below show
        // it: the available radio is checked again, the service state still reads 10001 and alice
        // stays online.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> false, 1000);
        assertTrue(((RadioButton) status.findViewById(R.id.radio_button_available)).isChecked());
        assertEquals(10001, LoginJobTest.serviceState());
        assertTrue(server.isOnline("alice"));
        status.findViewById(R.id.button_close).performClick();
        host.step();

        // Log out, confirmed
        assertTrue("the device has a session", server.sessionId("alice") != null);
        // Checking this before logout means the empty value read afterwards shows the password was
        // cleared, not that it was never written.
        assertTrue("the password is stored", !stored("key_preferences_hash").isEmpty());
        Activity login = LoginJobTest.logOut(host, home);
        assertTrue("the device is logged off the server", host.runUntil(() -> server.sessionId("alice") == null, 10000));
        assertTrue("alice is offline", host.runUntil(() -> !server.isOnline("alice"), 10000));
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.serviceState() == 10013, 10000));
        // The clearing can come after the logoff, so this polls instead of reading once. The
        // directory count on the next line is read only once, after this wait has passed.
        assertTrue("messages cleared", host.runUntil(() -> rows(SytetixColumns.UserMessageColumns.CONTENT_URI) == 0, 10000));
        assertEquals("directory cleared", 0, rows(SytetixColumns.UsersColumns.CONTENT_URI));
        assertEquals("stored user name gone", "", stored("key_preferences_username"));
        assertEquals("stored password gone", "", stored("key_preferences_hash"));
        assertTrue(!SytetixCoreApp.getInstance().getCommunicationService().isLoggedIn());
        assertEquals("", ((EditText) login.findViewById(R.id.edit_text_password)).getText().toString());
        assertTrue(host.screen(), host.top() == login);
    }

    /** What the service keeps in its preferences. */
    private String stored(String key) {
        // The default "" stands for a missing key, so the checks after logout accept both a
        // removed key and one set to empty.
        return host.top().getSharedPreferences("SytetixPref", Context.MODE_PRIVATE).getString(key, "");
    }

    private int rows(Uri uri) {
        // try-with-resources closes the cursor even when reading the count fails.
        try (Cursor cursor = host.top().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
