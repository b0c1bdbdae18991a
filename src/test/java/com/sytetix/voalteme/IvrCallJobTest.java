/*
 * Checks that calling a user on a voice phone dials through the IVR number. voicePhone marks bob's
 * client that way, the server gives alice an IVR number that must be saved in preferences, and
 * both the details screen and the chat must then send an ACTION_CALL intent whose tel: URI is the
 * IVR number, a comma and bob's phone from the server's directory. call is the helper both screens
 * share.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.library.voaltecoreui.R;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import server.XmppClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: the IVR call. The device map's IVR number reaches IvrNumberReceiver; the details' and the chat's call button
 * of a user on a VoIP phone dial the IVR number, then the user's extension.
 */
@RunWith(RobolectricTestRunner.class)
public class IvrCallJobTest {
    private final AppHost host = new AppHost();

    /** Presses a call button once it is shown and enabled; returns the intent that left the app. */
    static Intent call(AppHost host, Activity screen) throws Exception {
        // Waits up to 15 seconds for visible and enabled, clicks, then waits for host.outside to
        // grow past its size before the click, so an older intent is never returned.
        View call = screen.findViewById(R.id.button_call);
        assertTrue(host.screen(), host.runUntil(() -> call.getVisibility() == View.VISIBLE && call.isEnabled(), 15000));
        int before = host.outside.size();
        call.performClick();
        assertTrue(host.runUntil(() -> host.outside.size() > before, 5000));
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void callsThroughTheIvrNumber() throws Exception {
        StubServer server = AppHost.freshServer();
        XmppClient bob = server.connect("bob").voicePhone();
        Activity home = LoginJobTest.loggedIn(host, "alice");
        String ivr = server.ivrNumber("alice");
        assertTrue("the device map's IVR number is kept", host.runUntil(() -> !ivr.isEmpty()
                && ivr.equals(LoginJobTest.prefs().getString("sytetixIVRNUmber", "")), 10000));
        // IVR number and extension are joined by a comma in one tel: URI; an IVR number 100 and
        // phone 2104 would give tel:100,2104.
        String dial = "tel:" + ivr + "," + server.directory().user("bob").phone;

        Activity details = LoginJobTest.openDetails(host, LoginJobTest.openDirectory(host, home), "Bob Brown");
        Intent fromDetails = call(host, details);
        assertEquals(Intent.ACTION_CALL, fromDetails.getAction());
        assertEquals(dial, fromDetails.getData().toString());

        details.findViewById(R.id.button_messages).performClick();
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        Intent fromChat = call(host, host.top());
        assertEquals(Intent.ACTION_CALL, fromChat.getAction());
        assertEquals(dial, fromChat.getData().toString());
        bob.close();
    }
}
