/*
 * Opens the hidden settings twice: first from the missing-configuration screen's title before
 * anything is stored, then from the login screen's logo after the login link has stored the
 * server's values. codeDialog and enter drive the code dialog through Robolectric's record of the
 * latest AlertDialog, and codeField finds its input by walking the dialog's view tree. The checks
 * read the settings fields, their focusability, the latest toast and the shared preferences. The
 * order matters: the wrong code is tried first, and the preferences are read after leaving the
 * settings to show that nothing there changed them.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.MissingConfigurationActivity;
import com.sytetix.voalteme.activity.LoginSytetixMeActivity;
import com.sytetix.voalteme.activity.SytetixMeSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: the hidden settings (three taps within 2 s, then the settings code; a wrong code is refused), read-only: from
 * the missing-configuration screen's title before anything is configured, and from the login screen's logo.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private final AppHost host = new AppHost();

    /** The code field of the settings code dialog (its only EditText). */
    static EditText codeField(View root) {
        // Depth-first search in child order: the first EditText met wins, and null comes back when
        // the tree has none.
        if (root instanceof EditText) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = codeField(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fails with ClassCastException if the id is not a TextView, or NullPointerException if the
     * screen has no such view.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a view three times quickly and returns the settings code dialog it opens. */
    static AlertDialog codeDialog(AppHost host, View tapped) throws Exception {
        tapped.performClick();
        tapped.performClick();
        host.step();
        // The shadow keeps the latest dialog ever shown, so an earlier dialog that is no longer
        // showing is allowed; only a showing one fails.
        assertTrue("two taps ask for nothing", ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tapped.performClick();
        host.step();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The third tap must open a dialog that is showing, and its handle is returned for
        // enter().
        assertTrue(host.screen(), dialog != null && dialog.isShowing());
        return dialog;
    }

    /** Types a code into the dialog and presses OK. */
    static void enter(AppHost host, AlertDialog dialog, String code) throws Exception {
        // The field is looked up again each time in the dialog's decor view, so the same dialog
        // can be reused after a refused code.
        codeField(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK click's results, such as the toast or the new activity, run before the
        // caller checks them.
        host.step();
    }

    @Test
    public void opensReadOnlySettingsWithTheCode() throws Exception {
        StubServer server = AppHost.freshServer();
        // started without a link, nothing is configured: the missing-configuration screen's title leads to the settings
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(host.screen(), host.runUntilTop(MissingConfigurationActivity.class, 10000));
        Activity missing = host.top();
        AlertDialog dialog = codeDialog(host, missing.findViewById(R.id.missing_config_title));
        // a wrong code is refused: the dialog stays, emptied, over the same screen
        enter(host, dialog, "1111");
        assertEquals(missing.getString(R.string.incorect_pin_message), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", codeField(dialog.getWindow().getDecorView()).getText().toString());
        assertTrue(host.top() == missing);
        enter(host, dialog, "2864");
        assertTrue(host.screen(), host.runUntilTop(SytetixMeSettingsActivity.class, 10000));
        // A correct code closes the dialog as the settings open.
        assertFalse(dialog.isShowing());
        // Nothing is configured yet, so the domain field is empty.
        assertEquals("", text(host.top(), R.id.editTextXmppDomain));
        host.top().onBackPressed();
        assertTrue(host.screen(), host.runUntil(() -> host.top() == missing, 10000));

        // opened from the organisation's link: the login screen's logo leads to the settings the autoconfig stored
        Activity login = LoginJobTest.openLoginScreen(host);
        // from now on the device's clock runs: the settings screen hides the keyboard 100 ms after it shows
        host.realTime();
        enter(host, codeDialog(host, login.findViewById(R.id.image_view_app_logo)), "2864");
        assertTrue(host.screen(), host.runUntilTop(SytetixMeSettingsActivity.class, 10000));
        Activity settings = host.top();
        // Every value shown must come from the StubServer the link pointed to.
        assertEquals(server.domain(), text(settings, R.id.editTextXmppDomain));
        assertEquals(StubServer.HOST, text(settings, R.id.editTextServer));
        assertEquals(StubServer.HOST, text(settings, R.id.editTextRestDomain));
        assertEquals(String.valueOf(server.xmppPort()), text(settings, R.id.editTextXmppPort));
        assertEquals(String.valueOf(server.restPort()), text(settings, R.id.editTextRestPort));
        assertEquals("5", text(settings, R.id.editTextSocketTimeout));
        // Only the server fields are required to be non-focusable; the socket timeout is not in
        // this list.
        for (int id : new int[] {R.id.editTextXmppDomain, R.id.editTextServer, R.id.editTextRestDomain,
                R.id.editTextXmppPort, R.id.editTextRestPort}) {
            assertFalse("read-only", settings.findViewById(id).isFocusable());
        }
        // Waits 500 ms, well past the keyboard hiding that runs 100 ms after the settings show,
        // before going back.
        host.runUntil(() -> false, 500);

        // back to the login screen, with the autoconfig's settings as they were
        settings.onBackPressed();
        assertTrue(host.screen(), host.runUntilTop(LoginSytetixMeActivity.class, 10000));
        // Reading the preferences after leaving the settings shows that the screen left the stored
        // values as they were.
        assertEquals(String.valueOf(server.xmppPort()), LoginJobTest.prefs().getString("xmppPort", ""));
        assertEquals(StubServer.HOST, LoginJobTest.prefs().getString("server", ""));
    }
}
