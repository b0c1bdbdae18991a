package com.sytetix.voalteme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.app.SytetixCoreApp;
import com.library.voaltecoreui.app.SytetixCoreSharedPreferences;
import com.sytetix.library.providers.columns.SytetixColumns;
import com.sytetix.voalteme.activity.EulaSytetixMeActivity;
import com.sytetix.voalteme.activity.LoginSytetixMeActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Opening the app from a link, the EULA and logging in, run from the app's start through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private final AppHost host = new AppHost();

    @Before
    public void server() throws Exception {
        AppHost.freshServer();
    }

    /** Opens the app from the link, accepts the EULA and returns the login screen with the autoconfig applied. */
    static Activity openLoginScreen(AppHost host) throws Exception {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(AppHost.LINK)));
        assertTrue(host.screen(), host.runUntilTop(EulaSytetixMeActivity.class, 10000));
        Activity eula = host.top();
        Button accept = eula.findViewById(R.id.btn_eula_accept);
        ((ScrollView) eula.findViewById(R.id.eula_scroll_view)).fullScroll(ScrollView.FOCUS_DOWN);
        host.step();
        assertTrue("accept is enabled once the EULA is read to its end", accept.isEnabled());
        accept.performClick();
        assertTrue(host.screen(), host.runUntilTop(LoginSytetixMeActivity.class, 10000));
        assertTrue("autoconfig stored", host.runUntil(() -> "127.0.0.1".equals(prefs().getString("server", "")), 10000));
        return host.top();
    }

    /** Types the user name and password and presses login. */
    static void login(AppHost host, Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.edit_text_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        ((Button) login.findViewById(R.id.button_login)).performClick();
    }

    /** From the app's start to the home screen, logged in as the given user. */
    static Activity loggedIn(AppHost host, String user) throws Exception {
        login(host, openLoginScreen(host), user, user + "-pw");
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && serviceState() == 10001, 40000));
        return host.top();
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
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(refused), 30000));
        assertTrue(host.top() instanceof LoginSytetixMeActivity);

        login(host, login, "alice", "alice-pw");
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && serviceState() == 10001, 40000));
        assertEquals("127.0.0.1/demo", prefs().getString("sytetixMeServerURL", ""));
        try (Cursor users = host.top().getContentResolver().query(SytetixColumns.UsersColumns.CONTENT_URI, null, null, null, null)) {
            assertTrue("the directory is stored from the roster", users.getCount() >= 3);
        }
    }
}
