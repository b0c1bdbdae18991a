/*
 * Holds the login test and the static helpers the other job tests use to reach a state.
 * openLoginScreen, acceptEula and login compose into loggedIn, the usual start, and openDirectory,
 * openDetails and logOut move between screens from there. viewWithText, listRow and tap search the
 * live view tree for exact text and turn a match into a list click, so tests find rows by what is
 * shown rather than by position. prefs and serviceState read app-wide state directly. Every helper
 * waits through host.runUntil or runUntilTop and fails with host.screen() as the message.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.voalteme.activity.EulaSytetixMeActivity;
import com.sytetix.voalteme.activity.LoginSytetixMeActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;
import com.sytetix.voalteme.activity.UserDetailSytetixMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.database.Cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Opening the app from a link, the EULA and logging in, run from the app's start through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private final AppHost host = new AppHost();

    @Before
    public void server() throws Exception {
        // Called only to put a new server in place; this test checks the app side and does not
        // keep the server.
        AppHost.freshServer();
    }

    /** Opens the app from the link, accepts the EULA and returns the login screen with the autoconfig applied. */
    static Activity openLoginScreen(AppHost host) throws Exception {
        // The link has no query, so it only starts the app; the EULA comes first, and the stored
        // server preference below shows its autoconfig took effect.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.LINK)));
        acceptEula(host);
        assertTrue("autoconfig stored", host.runUntil(() -> "127.0.0.1".equals(prefs().getString("server", "")), 10000));
        return host.top();
    }

    /** Reads the EULA shown on top to its end and accepts it; the login screen is shown then. */
    static void acceptEula(AppHost host) throws Exception {
        assertTrue(host.screen(), host.runUntilTop(EulaSytetixMeActivity.class, 10000));
        Activity eula = host.top();
        Button accept = eula.findViewById(R.id.btn_eula_accept);
        // dragged to its end (fullScroll would animate once Robolectric's clock is past its first 250 ms)
        ScrollView text = eula.findViewById(R.id.eula_scroll_view);
        // Scrolling to the child's bottom edge reaches the end in one jump; the step afterwards
        // lets the app react before accept is checked.
        text.scrollTo(0, text.getChildAt(0).getBottom());
        host.step();
        assertTrue("accept is enabled once the EULA is read to its end", accept.isEnabled());
        accept.performClick();
        assertTrue(host.screen(), host.runUntilTop(LoginSytetixMeActivity.class, 10000));
    }

    /** Types the user name and password and presses login. */
    static void login(AppHost host, Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edit_text_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        ((Button) login.findViewById(R.id.button_login)).performClick();
    }

    /** From the app's start to the home screen, logged in as the given user. */
    static Activity loggedIn(AppHost host, String user) throws Exception {
        // Passwords follow the stub server's pattern of user name plus -pw.
        login(host, openLoginScreen(host), user, user + "-pw");
        // Service state 10001 is treated as logged in, as the link test's assertion message says;
        // 40 seconds is the longest wait these tests use.
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && serviceState() == 10001, 40000));
        return host.top();
    }

    /** From the home screen's new-text button to the directory. */
    static DirectoryActivity openDirectory(AppHost host, Activity home) throws Exception {
        // The home screen's new-text button has the id button_call; the same id is the call button
        // on the details and chat screens.
        home.findViewById(R.id.button_call).performClick();
        assertTrue(host.screen(), host.runUntilTop(DirectoryActivity.class, 10000));
        return (DirectoryActivity) host.top();
    }

    /** In the directory, taps the thumbnail of the user shown under this name; returns the details screen. */
    static Activity openDetails(AppHost host, DirectoryActivity directory, String name) throws Exception {
        ListView list = directory.getListView();
        assertTrue(host.screen(), host.runUntil(() -> viewWithText(list, name) != null, 10000));
        View row = viewWithText(list, name);
        // Climbs from the matched name to the list's direct child, the row, so the thumbnail is
        // looked up within that row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.image_view_picture).performClick();
        assertTrue(host.screen(), host.runUntilTop(UserDetailSytetixMeActivity.class, 10000));
        return host.top();
    }

    /** Logs out from the home screen's status dialog (Log out, then confirmed) and returns the login screen. */
    static Activity logOut(AppHost host, Activity home) throws Exception {
        home.findViewById(R.id.button_status).performClick();
        // A step after each click lets the dialog appear before the latest dialog is read.
        host.step();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio_button_logout)).performClick();
        host.step();
        // The negative button is the one pressed to confirm the logout in this dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.screen(), host.runUntilTop(LoginSytetixMeActivity.class, 10000));
        return host.top();
    }

    /** The first shown view below root whose text is exactly this, or null. */
    static View viewWithText(View root, String text) {
        // A view that is not VISIBLE ends the search of its whole subtree, so only views whose
        // every ancestor down from root is visible can match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters exactly, not as a substring: "Bob" does not match
        // a view showing "Bob Brown".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Depth first, children in order, so the first match in layout order is returned.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown row of a list that holds a view with exactly this text, or null. */
    static View listRow(ListView list, String text) {
        View row = viewWithText(list, text);
        // A null from the search stops the climb and is returned; the climb assumes the match lies
        // below the list.
        while (row != null && row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps a shown row of a list (its item click). */
    static void tap(ListView list, View row) {
        // getPositionForView maps the row back to its adapter position, which performItemClick
        // needs along with the item id, as a real tap would give.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static SytetixCoreSharedPreferences prefs() {
        return SytetixCoreSharedPreferences.getSharedPreferences();
    }

    static int serviceState() {
        return SytetixCoreApp.getInstance().getCommunicationService().getServiceState();
    }

    /** Job: open from a link, accept the EULA, log in (a wrong password first is refused on the login screen). */
    @Test
    public void opensFromALinkAndLogsIn() throws Exception {
        Activity login = openLoginScreen(host);
        login(host, login, "alice", "wrong");
        String refused = login.getString(R.string.username_password_incorrect);
        // Waits up to 30 seconds for the refusal text, then requires the login screen to remain on
        // top.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(refused), 30000));
        assertTrue(host.top() instanceof LoginSytetixMeActivity);

        login(host, login, "alice", "alice-pw");
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && serviceState() == 10001, 40000));
        // Login also stores the server URL preference, compared with its exact expected value.
        assertEquals("127.0.0.1/demo", prefs().getString("sytetixMeServerURL", ""));
        try (Cursor users = host.top().getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, null, null, null, null)) {
            // At least three users rather than an exact count, so extra roster entries do not fail
            // it.
            assertTrue("the directory is stored from the roster", users.getCount() >= 3);
        }

        // a user name and password longer than 57 bytes together still log in
        login(host, logOut(host, host.top()), "erin", "erin-keeps-a-long-passphrase-for-the-shared-ward-tablet");
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && serviceState() == 10001, 40000));
    }
}
