/*
 * Drives the whole app under Robolectric against a fresh stub server. alice is logged in through
 * LoginJobTest.loggedIn, then the server pushes an alarm. host.runUntil polls until the server
 * records a "delivered" reply and the provider row shows encryptionState "0". The row is then
 * checked: it is unread, keeps its priority, and holds cipher text without the alarm title.
 * Finally the read receipt is sent, and the test waits for the server to record "read" and for the
 * row to turn read.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.database.Cursor;

import com.library.voaltecoreui.app.SytetixCoreApp;
import com.sytetix.library.providers.columns.SytetixColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: an alarm the server pushes is stored, acknowledged as delivered, and its reading is reported. No screen of
 * Sytetix Me reads alarms (nothing in the UI calls CommunicationService.sendAlarmReadReceipt/sendAlarmsReadReceipt),
 * so the read is driven through the app's own call path that exists: CommunicationService.sendAlarmReadReceipt.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    private final AppHost host = new AppHost();

    /** read, encryptionState, cipherText, priorityLevel of the stored alarm, or null. */
    static String[] stored(Activity screen, String alarmId) {
        // Reads through the app's content provider by the alarm's iqIdentity. try-with-resources
        // closes the cursor and also accepts a null cursor.
        try (Cursor c = screen.getContentResolver().query(SytetixColumns.AlarmsColumns.CONTENT_URI,
                new String[] {"read", "encryptionState", "cipherText", "priorityLevel"}, "iqIdentity = ?", new String[] {alarmId}, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    @Test
    public void storesAcknowledgesAndReportsReading() throws Exception {
        StubServer server = AppHost.freshServer();
        Activity home = LoginJobTest.loggedIn(host, "alice");

        // The id the server returns is the iqIdentity that stored looks the row up by, and also
        // the key for alarmReplies.
        String alarm = server.pushAlarm("alice", "SpO2", "Bed 4 SpO2 low", "high", "Accept=*ACKN", "Reject=*NAK");
        // host.screen() is the failure message, naming the screen that was showing if no delivery
        // arrives within 10000 ms.
        assertTrue(host.screen(), host.runUntil(() -> server.alarmReplies(alarm).contains("delivered"), 10000));
        // stored through the alarms provider, its text encrypted once the encryption manager has run
        assertTrue(host.runUntil(() -> stored(home, alarm) != null && "0".equals(stored(home, alarm)[1]), 10000));
        String[] row = stored(home, alarm);
        assertEquals("unread", "0", row[0]);
        assertEquals("high", row[3]);
        // The cipher text must be present and must not contain the alarm title "SpO2" in the
        // clear.
        assertFalse(row[2] == null || row[2].isEmpty() || row[2].contains("SpO2"));

        SytetixCoreApp.getInstance().getCommunicationService().sendAlarmReadReceipt(alarm);
        assertTrue(host.runUntil(() -> server.alarmReplies(alarm).contains("read"), 10000));
        // Exactly two replies, in this order: one "delivered" and one "read", with "read" only
        // after the receipt call.
        assertEquals(Arrays.asList("delivered", "read"), server.alarmReplies(alarm));
        // The row's read column turns "1" only after the receipt; before it, the column read "0".
        assertTrue(host.runUntil(() -> "1".equals(stored(home, alarm)[0]), 10000));
    }
}
