/*
 * Drives one directory session against a fresh StubServer and checks three lists in turn: my unit,
 * favorites and a unit picked from the hierarchy. Favorites are seeded on the server before login,
 * so the favorites tab can only show what it loaded from the server. Every wait goes through
 * host.runUntil or runUntilTop with a timeout, and host.screen() gives both the text the condition
 * reads and the failure message, so a failed assertion prints what was on screen.
 */
package com.sytetix.voalteme;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.library.voaltecoreui.activity.SelectUnitExpandableActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static com.sytetix.voalteme.LoginJobTest.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job: browse the directory from the home screen: my unit, my favorites, and a unit picked from the hierarchy. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobTest {
    private final AppHost host = new AppHost();

    @Test
    public void browsesMyUnitFavoritesAndAnotherUnit() throws Exception {
        StubServer server = AppHost.freshServer();
        // alice's favorites are on the server from an earlier session
        server.storeFavorites("alice", "carol");
        // storeFavorites runs before the login starts, so nothing this session sends can be the
        // source of the favorites shown later.
        DirectoryActivity directory = LoginJobTest.openDirectory(host, LoginJobTest.loggedIn(host, "alice"));

        // My unit (Main, ICU): bob; not alice herself, nor users of other units
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Bob Brown"), 10000));
        String shown = host.screen();
        // Checked on one screen snapshot taken after bob appears, so the unit list has loaded
        // before the absence of the other names counts.
        assertFalse(shown, shown.contains("Alice Adams") || shown.contains("Carol Clark") || shown.contains("Dan Diaz"));

        // Favorites: carol, from the server's private data
        RadioButton favorites = directory.findViewById(R.id.radio_button_favorites);
        // Clicks only after the tab becomes enabled; if it never does, the wait fails the test
        // after 10 seconds.
        assertTrue("favorites tab enabled", host.runUntil(favorites::isEnabled, 10000));
        favorites.performClick();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Carol Clark") && !host.screen().contains("Bob Brown"), 10000));

        // Units: the picker opens on my building (Main); pick ER, whose users are fetched from the server
        ((RadioButton) directory.findViewById(R.id.radio_button_units)).performClick();
        assertTrue(host.screen(), host.runUntilTop(SelectUnitExpandableActivity.class, 10000));
        ExpandableListView tree = ((SelectUnitExpandableActivity) host.top()).getExpandableListView();
        assertTrue(host.screen(), host.runUntil(() -> viewWithText(tree, "ER") != null, 10000));
        assertNotNull(host.screen(), viewWithText(tree, "North"));
        View row = viewWithText(tree, "ER");
        // viewWithText returns the TextView inside the row; climbing parents to the tree's direct
        // child gives the row view that getPositionForView and performItemClick need.
        while (row.getParent() != tree) {
            row = (View) row.getParent();
        }
        int position = tree.getPositionForView(row);
        tree.performItemClick(row, position, tree.getItemIdAtPosition(position));
        assertTrue(host.screen(), host.runUntilTop(DirectoryActivity.class, 10000));
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Dan Diaz"), 15000));
        // The label is read from the directory reference taken before the picker opened, so this
        // also requires that picking ER returned to that same screen.
        assertEquals("ER", ((TextView) directory.findViewById(R.id.text_view_text_unit)).getText().toString());
        shown = host.screen();
        assertFalse(shown, shown.contains("Bob Brown") || shown.contains("Carol Clark"));
    }
}
