/*
 * Drives alice's app through Robolectric via AppHost to mark bob as a favorite from his details
 * screen, then unmark and re-mark him from the chat screen. After each click it checks that the
 * stub server's stored favorites list and the button label have both changed. It first seeds
 * alice's private data with a past status, so it can confirm that favorite writes leave that data
 * untouched. Finally it logs out and back in, and expects the favorites tab to show bob from the
 * list the server kept.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.widget.Button;
import android.widget.RadioButton;

import com.library.voaltecoreui.R;
import com.library.voaltecoreui.activity.DirectoryActivity;
import com.sytetix.voalteme.activity.ChatSytetixMeActivity;
import com.sytetix.voalteme.activity.TextListSytetixMeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: add and remove a favorite from the details and the chat; the server keeps the list for the next login. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {
    /**
     * Each test instance gets its own AppHost, which runs the app's looper and exposes its
     * screens.
     */
    private final AppHost host = new AppHost();

    @Test
    @SuppressWarnings("unchecked")
    public void favoritesAreKeptOnTheServer() throws Exception {
        // A new stub server, so alice starts with no favorites.
        StubServer server = AppHost.freshServer();
        List<String> bob = Arrays.asList(server.jid("bob"));
        // alice's private data already holds a past status, which the app's posts must keep
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("date", "2026-12-01T08:00:00.000Z");
        status.put("status", "In surgery");
        // This is called before the map from privateData is fetched; the cast on the next line
        // needs its "data" entry to be a mutable Map.
        server.storeFavorites("alice");
        ((Map<String, Object>) server.privateData("alice").get("data")).put("pastStatuses", Arrays.asList(status));
        DirectoryActivity directory = LoginJobTest.openDirectory(host, LoginJobTest.loggedIn(host, "alice"));
        Activity details = LoginJobTest.openDetails(host, directory, "Bob Brown");

        // details: add bob
        Button favorite = details.findViewById(R.id.button_favorites);
        // The add label before the click shows that bob is not yet a favorite.
        assertEquals(details.getString(R.string.add_to_favorites), favorite.getText().toString());
        favorite.performClick();
        // Polls for up to 10 seconds until the server's list is exactly bob's jid; on failure, the
        // message shows what was stored.
        assertTrue("stored: " + server.favorites("alice"), host.runUntil(() -> bob.equals(server.favorites("alice")), 10000));
        assertEquals(details.getString(R.string.remove_from_favorites), favorite.getText().toString());
        assertEquals(details.getString(R.string.favorite), UserDetailJobTest.text(details, R.id.text_view_is_favorite));
        // The past status must come back unchanged after the favorites write.
        assertEquals(Arrays.asList(status), ((Map<String, Object>) server.privateData("alice").get("data")).get("pastStatuses"));

        // chat with bob: remove him, then add him again
        details.findViewById(R.id.button_messages).performClick();
        // Waits until the chat activity is on top; the message dumps the screen if it never is.
        assertTrue(host.screen(), host.runUntilTop(ChatSytetixMeActivity.class, 10000));
        Activity chat = host.top();
        Button chatFavorite = chat.findViewById(R.id.button_add_to_favorites);
        assertEquals(chat.getString(R.string.remove_favorites), chatFavorite.getText().toString());
        chatFavorite.performClick();
        // Because && short-circuits, favorites is only read once private data exists.
        assertTrue("stored: " + server.favorites("alice"), host.runUntil(() -> server.privateData("alice") != null
                && server.favorites("alice").isEmpty(), 10000));
        assertEquals(chat.getString(R.string.add_favorites), chatFavorite.getText().toString());
        chatFavorite.performClick();
        assertTrue("stored: " + server.favorites("alice"), host.runUntil(() -> bob.equals(server.favorites("alice")), 10000));

        // a fresh login: the favorites tab shows what the server kept
        chat.findViewById(R.id.linear_layout_text).performClick();
        assertTrue(host.screen(), host.runUntilTop(TextListSytetixMeActivity.class, 10000));
        Activity login = LoginJobTest.logOut(host, host.top());
        LoginJobTest.login(host, login, "alice", "alice-pw");
        // A fresh login can be slow, so this allows 40 seconds for both the text list on top and a
        // service state of 10001.
        assertTrue(host.screen(), host.runUntil(() -> host.top() instanceof TextListSytetixMeActivity && LoginJobTest.serviceState() == 10001, 40000));
        directory = LoginJobTest.openDirectory(host, host.top());
        RadioButton favorites = directory.findViewById(R.id.radio_button_favorites);
        // The tab is polled until enabled, because clicking a disabled radio button would do
        // nothing.
        assertTrue("favorites tab enabled", host.runUntil(favorites::isEnabled, 10000));
        favorites.performClick();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Bob Brown"), 10000));
        // Logging in again did not alter the server's list.
        assertEquals(bob, server.favorites("alice"));
    }
}
