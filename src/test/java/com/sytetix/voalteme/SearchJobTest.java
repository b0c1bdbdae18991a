/*
 * Types into the directory's search field and reads server.searches(), the texts the StubServer
 * was asked to search for, to show which inputs reach it. A two-letter text goes out only through
 * the keyboard's search action, while a three-letter text goes out as soon as it is typed. Each
 * step first waits on the screen text, so the list's order also proves the order of the requests.
 */
package com.sytetix.voalteme;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: search users from the directory; a text of fewer than three characters sends no search. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    private final AppHost host = new AppHost();

    @Test
    public void searchesTheServersUsers() throws Exception {
        StubServer server = AppHost.freshServer();
        DirectoryActivity directory = LoginJobTest.openDirectory(host, LoginJobTest.loggedIn(host, "alice"));
        directory.findViewById(R.id.image_button_search).performClick();
        // Lets the click take effect before the search field is looked up.
        host.step();
        EditText search = directory.findViewById(R.id.edit_text_search);

        // mistake: two characters typed; after the debounce nothing was asked of the server
        search.setText("Ca");
        // runUntil with a condition that is never true works as a plain 2 s wait, longer than the
        // typing debounce, so any search would have gone out by now.
        host.runUntil(() -> false, 2000);
        assertTrue("no search sent: " + server.searches(), server.searches().isEmpty());
        assertFalse(host.screen(), host.screen().contains("Carol Clark"));

        // the search key sends even a short text
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Carol Clark"), 15000));
        // Exactly one request, carrying the text as typed.
        assertEquals(Arrays.asList("Ca"), server.searches());

        // three characters search as typed
        search.setText("Tec");
        // The new results must replace the old ones, so the two-letter search's result has to
        // disappear.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Dan Diaz") && !host.screen().contains("Carol Clark"), 15000));
        assertEquals(Arrays.asList("Ca", "Tec"), server.searches());
    }
}
