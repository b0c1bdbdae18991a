/*
 * Walks one user through the PIN lock life cycle for an organisation reached by the /secure link:
 * setting a PIN, logging in, short and long trips to the background, unlocking, changing the PIN,
 * and resetting it through forgot PIN. Fields are filled with text, which only sets the text, or
 * with done, which also fires the keyboard's done action and so submits the screen. Long trips go
 * through awayAndBack, which leaves the app long enough for the lock to engage and returns the PIN
 * screen. The same host and server carry state across every step, so the steps must run in this
 * order.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.sytetix.voalteme.activity.LoginSytetixMeActivity;
import com.sytetix.voalteme.activity.PinLockActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: an organisation whose autoconfig has the PIN lock on. The first start asks to set a PIN (a confirmation that
 * differs is refused); a short trip to the background asks nothing, a longer one than the background delay (the
 * autoconfig's idle time is 0 minutes) asks for the PIN on return, where a wrong PIN is refused; the PIN is changed
 * from the status dialog, after which the old one is refused; "forgot PIN" logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class PinJobTest {
    /**
     * The app stores this without its scheme, as the check on the stored server URL shows.
     */
    private static final String LINK = "sytetixme://127.0.0.1/secure";
    private final AppHost host = new AppHost();

    @Test
    public void asksForThePinAfterTheIdleTime() throws Exception {
        StubServer server = AppHost.freshServer();
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));

        // set the PIN: a confirmation that differs is refused, then 1234 twice
        assertTrue(host.screen(), host.runUntilTop(PinLockActivity.class, 15000));
        Activity setup = host.top();
        text(setup, R.id.edit_text_pin_lock, "1234");
        // 1243 has the same digits in a different order, so only a comparison of the two fields
        // can refuse it.
        done(setup, R.id.edit_text_confirmation_pin, "1243");
        host.step();
        AlertDialog mismatch = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.screen(), mismatch.isShowing() && host.screen().contains(setup.getString(R.string.pin_setup_error_message)));
        // The negative button closes the error and leaves the setup screen on top for a second
        // try, as the next line checks.
        mismatch.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.top() == setup);
        text(setup, R.id.edit_text_pin_lock, "1234");
        done(setup, R.id.edit_text_confirmation_pin, "1234");

        // then the EULA and the login, to the home screen without a PIN request
        LoginJobTest.acceptEula(host);
        assertEquals("127.0.0.1/secure", LoginJobTest.prefs().getString("sytetixMeServerURL", ""));
        LoginJobTest.login(host, host.top(), "alice", "alice-pw");
        // The long timeout covers the EULA and the login together. The service state must also
        // read 10001, the value the logout test checks alongside isLoggedIn.
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && LoginJobTest.serviceState() == 10001, 40000));
        Activity home = host.top();
        host.runUntil(() -> false, 1000);
        assertTrue(host.screen(), host.top() == home);

        // a moment in the background (shorter than the background delay) asks nothing
        host.toBackground();
        // No time passes between leaving and returning, so the trip stays under the background
        // delay and the home screen must remain on top.
        host.toForeground();
        host.runUntil(() -> false, 1000);
        assertTrue(host.screen(), host.top() == home);

        // longer in the background: the PIN is asked for; a wrong one is refused, 1234 unlocks
        Activity unlock = awayAndBack();
        done(unlock, R.id.edit_text_pin_lock, "9999");
        host.step();
        // A wrong PIN only raises a toast and leaves the lock screen up, so the retry below uses
        // the same activity.
        assertEquals(unlock.getString(R.string.incorect_pin_message), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == unlock);
        done(unlock, R.id.edit_text_pin_lock, "1234");
        assertTrue(host.screen(), host.runUntil(() -> host.top() == home, 5000));

        // change the PIN to 5678 from the status dialog
        home.findViewById(R.id.button_status).performClick();
        host.step();
        View statusDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Button changePin = statusDialog.findViewById(R.id.button_change_pin);
        // Asserting visibility first tells a hidden button apart from a change screen that fails
        // to open.
        assertEquals(View.VISIBLE, changePin.getVisibility());
        changePin.performClick();
        assertTrue(host.screen(), host.runUntilTop(PinLockActivity.class, 5000));
        Activity change = host.top();
        // The change screen takes the current PIN and then the new one twice. All three are set as
        // plain text, and the done button below submits them after it is checked enabled.
        text(change, R.id.edit_text_pin_lock, "1234");
        text(change, R.id.edit_text_new_pin, "5678");
        text(change, R.id.edit_text_confirmation_pin, "5678");
        Button done = change.findViewById(R.id.button_done);
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(host.screen(), host.runUntil(() -> host.top() == home, 5000));
        statusDialog.findViewById(R.id.button_close).performClick();
        host.step();

        // away again: the old PIN is refused; "forgot PIN", continue: logged out, to the login screen
        Activity locked = awayAndBack();
        done(locked, R.id.edit_text_pin_lock, "1234");
        host.step();
        assertEquals(locked.getString(R.string.incorect_pin_message), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == locked);
        locked.findViewById(R.id.text_view_forgot_pin).performClick();
        host.step();
        AlertDialog forgot = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(host.screen(), forgot.isShowing() && host.screen().contains(locked.getString(R.string.reset_pin_dialog_message)));
        // Here the negative button is the continue choice, and it logs out: the next wait needs
        // service state 10013 and alice offline on the server.
        forgot.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.serviceState() == 10013 && !server.isOnline("alice"), 10000));

        // the PIN was reset: the login screen asks for a new one first
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof PinLockActivity && host.top() != locked
                && host.top().findViewById(R.id.text_view_forgot_pin).getVisibility() != View.VISIBLE, 10000));
        Activity again = host.top();
        text(again, R.id.edit_text_pin_lock, "2468");
        done(again, R.id.edit_text_confirmation_pin, "2468");
        assertTrue(host.screen(), host.runUntilTop(LoginSytetixMeActivity.class, 10000));
        // The login screen must open with an empty password field, so nothing from alice's session
        // is filled in.
        assertEquals("", ((EditText) host.top().findViewById(R.id.edit_text_password)).getText().toString());
    }

    /** The user leaves the app for longer than the background delay and comes back; returns the PIN screen shown. */
    private Activity awayAndBack() throws Exception {
        host.toBackground();
        // Four seconds in the background is taken as longer than the background delay. After
        // returning, a PIN screen must be on top within five seconds.
        host.runUntil(() -> false, 4000);
        host.toForeground();
        assertTrue(host.screen(), host.runUntilTop(PinLockActivity.class, 5000));
        return host.top();
    }

    /**
     * Sets the text without an editor action, for fields that are read only when another field or
     * a button submits the screen.
     */
    private static void text(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Types into the field and presses the keyboard's done key. */
    private static void done(Activity screen, int field, String text) {
        EditText edit = screen.findViewById(field);
        edit.setText(text);
        // TextView.onEditorAction passes the action to the field's OnEditorActionListener, the
        // same route the keyboard's done key takes.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
