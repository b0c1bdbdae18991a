/*
 * Exercises the quick message screens end to end from a chat with bob: the offered list, the edit
 * screen's add, delete and drag, saving to the server, and pasting the picked message into the
 * chat. Taps and drags are MotionEvents sent through the activity's dispatchTouchEvent at screen
 * coordinates from centre. Between events, idle advances the main looper's clock so that long
 * presses and animations take effect. listed, rows and rowOf read what the lists show. rows and
 * rowOf let the host settle first, while listed scrolls row by row because only laid-out rows
 * exist as children.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.library.voaltecoreui.activity.EditQuickMessagesActivity;
import com.library.voaltecoreui.activity.NewQuickMessage;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;
import com.sytetix.voalteme.activity.QuickMessageSytetixMeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Quick messages from a chat with bob: the server's organisation, unit and user messages are listed; a new one is added
 * (an empty one first is not), one is deleted and one dragged to another place on the edit screen; saving sends the list
 * to the server, which keeps it; the message picked is pasted into the chat's text field.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickMessagesJobTest {
    private final AppHost host = new AppHost();
    private StubServer server;

    @Before
    public void server() throws Exception {
        server = AppHost.freshServer();
    }

    @Test
    public void picksAddsEditsAndSavesQuickMessages() throws Exception {
        Activity home = LoginJobTest.loggedIn(host, "alice");
        DirectoryActivity directory = LoginJobTest.openDirectory(host, home);
        assertTrue(host.screen(), host.runUntil(() -> LoginJobTest.listRow(directory.getListView(), "Bob Brown") != null, 20000));
        tap(directory, LoginJobTest.listRow(directory.getListView(), "Bob Brown"));
        // Half a second on the main looper lets the tap's click be handled before the wait for the
        // chat.
        idle(500);
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        Activity chat = host.top();

        chat.findViewById(R.id.image_view_quick_messages).performClick();
        assertTrue(host.screen(), host.runUntilTop(QuickMessageSytetixMeActivity.class, 10000));
        // organisation, unit (alice's, ICU) and alice's own messages, scrolled through to the list's end
        ListView offered = host.top().findViewById(android.R.id.list);
        // listed scrolls through the whole list, so messages below the first screen are found too.
        assertTrue(host.screen(), host.runUntil(() -> listed(offered).containsAll(Arrays.asList(
                "Running late", "In a meeting", "Bed check done", "Need help in ICU", "Please call me back", "On my way")), 10000));
        // This is checked once, after the wait above has seen the list filled.
        assertFalse("no other unit's message", listed(offered).contains("Triage full"));

        Button add = host.top().findViewById(R.id.image_button_add_quick_message);
        assertTrue(host.runUntil(add::isEnabled, 5000));
        add.performClick();
        assertTrue(host.screen(), host.runUntilTop(EditQuickMessagesActivity.class, 10000));
        Activity edit = host.top();
        edit.findViewById(R.id.image_button_add_quick_message).performClick();
        assertTrue(host.screen(), host.runUntilTop(NewQuickMessage.class, 10000));

        // An empty message is not added: the screen stays open.
        EditText text = host.top().findViewById(R.id.edit_text_new_quick_message);
        // Spaces alone count as empty: after the done action and a step, the NewQuickMessage
        // screen must still be on top.
        text.setText("   ");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.step();
        assertTrue(host.screen(), host.top() instanceof NewQuickMessage);

        text.setText("Back in 5");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(host.screen(), host.runUntilTop(EditQuickMessagesActivity.class, 10000));
        // The new message comes first, ahead of the two rows the edit screen already shows.
        assertEquals(Arrays.asList("Back in 5", "Running late", "In a meeting"), rows(edit));

        // Delete "Running late": tap its remove icon, then the delete button it uncovers.
        ListView list = edit.findViewById(android.R.id.list);
        View row = rowOf(list, "Running late");
        // The half second after tapping the remove icon lets the delete button appear before it is
        // tapped.
        tap(edit, row.findViewById(R.id.remove_quick_message));
        idle(500);
        // row is still the same view, so the delete button it uncovered is found without another
        // lookup.
        tap(edit, row.findViewById(R.id.delete_button));
        idle(100);
        assertEquals(Arrays.asList("Back in 5", "In a meeting"), rows(edit));

        // Drag "Back in 5" below "In a meeting": a long press picks it up, the finger moves it down.
        View first = rowOf(list, "Back in 5");
        int[] at = centre(first.findViewById(R.id.quick_message));
        // Every event of the drag shares this down time, so Android treats them as one gesture
        // from press to lift.
        long down = SystemClock.uptimeMillis();
        touch(edit, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Holding still for a second on the looper clock goes past the long-press timeout, so the
        // row is picked up before it moves.
        idle(1000);
        // Moves in 10-pixel steps until the finger is 10 pixels past one row height. With a
        // 50-pixel row that is moves at 10, 20 and so on up to 60, six in all, each followed by 20
        // ms on the looper.
        for (int dy = 10; dy <= first.getHeight() + 10; dy += 10) {
            touch(edit, down, MotionEvent.ACTION_MOVE, at[0], at[1] + dy);
            idle(20);
        }
        // Lifting at the last move's offset drops the row below its neighbour.
        touch(edit, down, MotionEvent.ACTION_UP, at[0], at[1] + first.getHeight() + 10);
        idle(100);
        assertEquals(Arrays.asList("In a meeting", "Back in 5"), rows(edit));

        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(host.screen(), host.runUntilTop(QuickMessageSytetixMeActivity.class, 10000));
        // The failure message is built before the wait starts, so it shows the server's list as it
        // was just after save was clicked.
        assertTrue("the server keeps the saved list: " + server.quickMessages("alice"), host.runUntil(
                () -> server.quickMessages("alice").equals(Arrays.asList("In a meeting", "Back in 5")), 10000));
        // The quick message screen must now show the saved list, with the new message present and
        // the deleted one gone.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Back in 5") && !host.screen().contains("Running late"), 10000));

        // Pick the new message: it is pasted into the chat's text field.
        Activity quickMessages = host.top();
        tap(quickMessages, rowOf(quickMessages.findViewById(android.R.id.list), "Back in 5"));
        idle(500);
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        assertEquals("Back in 5", ((EditText) host.top().findViewById(R.id.chat_input)).getText().toString());
    }

    /** The texts the list shows, scrolling through it from its top to its end. */
    private static List<String> listed(ListView list) {
        List<String> out = new ArrayList<>();
        // Each position is selected and the looper idled so its row gets laid out. Its child index
        // is the position minus the first visible position; for example, position 7 with first
        // visible 4 is child 3.
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // A row that is still not laid out after scrolling is skipped instead of failing.
            if (row != null) {
                collect(row, out);
            }
        }
        // Scrolling back to the top means later lookups by child index see the first rows again.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view is skipped together with everything under it, so only text a user could
        // see is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every non-empty TextView adds its text, so a row with several labels adds several
        // entries, and repeats are kept.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the edit screen's rows, in their shown order. */
    private List<String> rows(Activity edit) throws Exception {
        // The host settles first so the rows reflect the latest change. Only laid-out children are
        // read, each through its quick_message text view.
        host.step();
        ListView list = edit.findViewById(android.R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.quick_message)).getText().toString());
        }
        return out;
    }

    private View rowOf(ListView list, String text) throws Exception {
        // Settling first lets the lookup see the latest layout, and the assertion names the text
        // that has no row.
        host.step();
        View row = LoginJobTest.listRow(list, text);
        assertNotNull("no row " + text, row);
        return row;
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The halves use integer division: a 300 by 51 view at (0, 100) gives (150, 125).
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void tap(Activity activity, View view) {
        int[] at = centre(view);
        long down = SystemClock.uptimeMillis();
        // A down and an up with no looper time between them make a click, not a long press.
        touch(activity, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, down, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A finger on the screen, through the activity's window as Android delivers it. */
    private static void touch(Activity activity, long downTime, int action, int x, int y) {
        // The event time is now, and the shared down time ties the event to its gesture; meta
        // state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Once dispatched, the event is returned to Android's pool.
        event.recycle();
    }

    /** Time passing on the main looper (a long press, an animation). */
    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs the tasks that fall due, so the
        // wait costs no real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
