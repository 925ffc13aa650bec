/*
 * Robolectric tests for the Public tab, whose rows and tags come from the served feed. Each test
 * serves a feed built from the fixed items, launches MainActivity, waits for the public list to
 * fill, then checks refresh, tag search and play against titles and database state. Stars and the
 * default are keyed by item id, so the tests check which of them survive when the feed changes.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublicListTest {

    /**
     * Each item has an id, a title and a comma-separated tag list; "art, history" counts as two
     * tags.
     */
    private static final String WELCOME = Host.item(101, "Welcome", "news");
    private static final String MUSEUM = Host.item(102, "Museum tour", "art, history");
    private static final String MENU = Host.item(103, "Menu", "food");
    private static final String GALLERY = Host.item(104, "Gallery", "artwork");

    private MainActivity main;

    private ListView list() {
        return main.findViewById(R.id.listViewPanelPublic);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            titles.add(((Presentation) list().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Waits until the public list has at least one row, so it is only called after a non-empty
     * feed is served.
     */
    private MainActivity launch() {
        main = (MainActivity) Host.launch();
        Host.runUntil(() -> list().getCount() > 0);
        return main;
    }

    @Test
    public void freshPublicTabFillsFromFeedWithItsTags() throws Exception {
        Host.serveFeed(Host.feed(WELCOME, MUSEUM, MENU));
        launch();
        // A fresh launch with nothing starred opens on tab 2, the Public tab.
        assertEquals(2, main.getCurrentPageView());
        assertEquals(Arrays.asList("Welcome", "Museum tour", "Menu"), titles());
        List<String> tags = Arrays.asList(new ParseJsonToDB(main).getAllTags());
        // Tags are split on commas and trimmed, so the three items give four distinct tags.
        assertEquals(4, tags.size());
        assertTrue(tags.containsAll(Arrays.asList("news", "art", "history", "food")));
    }

    @Test
    public void refreshShowsFeedChangesAndKeepsStarsAndDefault() throws Exception {
        Host.serveFeed(Host.feed(WELCOME, MUSEUM, MENU));
        launch();
        list().getAdapter().getView(0, null, list()).findViewById(R.id.starTextView).performClick();
        list().getAdapter().getView(1, null, list()).findViewById(R.id.starTextView).performClick();
        Host.select(list(), 0);
        main.defaultStarAdd.performClick();
        Host.run(100);

        // Menu (103) leaves the feed and Concert (104) arrives, while Welcome and Museum stay.
        Host.serveFeed(Host.feed(WELCOME, MUSEUM, Host.item(104, "Concert", "music")));
        for (int refresh = 0; refresh < 2; refresh++) {
            main.refreshButton.performClick();
            Host.run(2500);
        }
        assertTrue(ShadowToast.showedToast(main.getString(R.string.publicPresUpdated)));
        assertEquals(Arrays.asList("Welcome", "Museum tour", "Concert"), titles());
        ParseJsonToDB db = new ParseJsonToDB(main);
        // Welcome (101) was set as default before the refresh and is still the default after it.
        assertEquals(101, db.getDefaultPresentationPublicStarredId());
        assertEquals(1, db.getPresentationPublic(102).getStarred());
        // The new item comes in unstarred.
        assertEquals(0, db.getPresentationPublic(104).getStarred());
    }

    @Test
    public void refreshUnstarsOnlyWhatLeftTheFeed() throws Exception {
        Host.serveFeed(Host.feed(WELCOME, MUSEUM));
        launch();
        list().getAdapter().getView(0, null, list()).findViewById(R.id.starTextView).performClick();
        list().getAdapter().getView(1, null, list()).findViewById(R.id.starTextView).performClick();

        Host.serveFeed(Host.feed(MUSEUM, MENU));
        for (int refresh = 0; refresh < 2; refresh++) {
            main.refreshButton.performClick();
            Host.run(2500);
        }
        assertEquals(Arrays.asList("Museum tour", "Menu"), titles());
        // Welcome left the feed, yet the star on Museum (102), still in the feed, is kept.
        assertEquals(1, new ParseJsonToDB(main).getPresentationPublic(102).getStarred());
    }

    @Test
    public void noServerGivesErrorToast() throws Exception {
        Host.serveFeed(Host.feed(WELCOME));
        launch();
        // With http.proxyPort set to 1 the refresh is expected to fail: the error toast shows and
        // the list keeps its last contents.
        System.setProperty("http.proxyPort", "1");
        main.refreshButton.performClick();
        Host.run(2500);
        assertTrue(ShadowToast.showedToast("Cannot update public list. Please try again later."));
        assertEquals(Arrays.asList("Welcome"), titles());
    }

    /** Opens the tag dialog, checks the given tags and presses the button. */
    private void searchTags(int button, String... tags) {
        main.findViewById(R.id.searchTagButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        ListView choices = dialog.getListView();
        for (String tag : tags) {
            // Each tag must be one of the dialog items; clicking its row toggles its check box.
            int i = items.indexOf(tag);
            choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
        }
        dialog.getButton(button).performClick();
        Host.run(100);
    }

    private String hidden() {
        return ((TextView) main.findViewById(R.id.hiddenPresTextView)).getText().toString();
    }

    @Test
    public void searchByOneOrTwoTagsAndClearAll() throws Exception {
        Host.serveFeed(Host.feed(WELCOME, MUSEUM, MENU, GALLERY));
        launch();
        searchTags(DialogInterface.BUTTON_POSITIVE, "art");
        // "art" matches only the exact tag, so Gallery tagged "artwork" stays hidden: 1 shown, 3
        // hidden.
        assertEquals(Arrays.asList("Museum tour"), titles());
        assertEquals("Hidden 3 more presentations", hidden());

        searchTags(DialogInterface.BUTTON_POSITIVE, "food");
        // The earlier "art" check is kept, so checking "food" widens the filter to the union: 2
        // shown, 2 hidden.
        assertEquals(Arrays.asList("Museum tour", "Menu"), titles());
        assertEquals("Hidden 2 more presentations", hidden());

        // the choice is kept across a restart
        launch();
        assertEquals(Arrays.asList("Museum tour", "Menu"), titles());

        // The neutral button with nothing checked clears the filter and empties the hidden count
        // text.
        searchTags(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Arrays.asList("Welcome", "Museum tour", "Menu", "Gallery"), titles());
        assertEquals("", hidden());

        // a kept tag that is no longer known is dropped
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("regexSearch", "sport").commit();
        launch();
        assertEquals(Arrays.asList("Welcome", "Museum tour", "Menu", "Gallery"), titles());
    }

    @Test
    public void playChecksTheFeedFirst() throws Exception {
        Host.serveFeed(Host.feed(WELCOME, MUSEUM));
        launch();
        list().getAdapter().getView(1, null, list()).findViewById(R.id.starTextView).performClick();
        Host.select(list(), 0);
        main.playButton.performClick();
        Host.run(1500);
        Activity player = Host.follow();
        // Row 0 is Welcome, so the player loads the page for item 101.
        assertEquals("https://www.presentations.example/p/101", PlayerTest.loaded(player));

        // a favourite gone from the feed doesn't play
        main = (MainActivity) Host.launch();
        // Museum was starred, so this launch opens on the Favorite tab.
        assertEquals(0, main.getCurrentPageView());
        Host.serveFeed(Host.feed(WELCOME));
        Host.select((ListView) main.findViewById(R.id.listViewPanelFav), 0);
        // Museum is gone from the new feed, so play shows the toast, starts no player and leaves
        // MainActivity open.
        main.playButton.performClick();
        Host.run(2500);
        assertTrue(ShadowToast.showedToast("Presentation was deleted on server"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(!main.isFinishing());
    }
}
