/*
 * Robolectric tests for the player. They reach it through MainActivity's play button and
 * Host.follow(), then read the URL the shadow WebView loaded last and call its WebViewClient
 * directly to stand in for the page's login request. The tests cover going back to the tab the
 * player came from, reloading and the loss toast on connectivity broadcasts, the changing timer
 * and the remote keys over starred presentations, and a refused login that unstars a public
 * favourite.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static WebView webView(Activity player) {
        // The player sets its WebView as the whole content view, so it is the content frame's
        // first child.
        return (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loaded(Activity player) {
        return shadowOf(webView(player)).getLastLoadedUrl();
    }

    /** Records what the player answers to the page's login request. */
    static class Login extends HttpAuthHandler {
        String answer;

        @Override
        public void proceed(String user, String passwd) {
            answer = user + ":" + passwd;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    static String askLogin(Activity player) {
        Login login = new Login();
        // Calls the client directly, as the WebView would when the server asks for a login.
        shadowOf(webView(player)).getWebViewClient().onReceivedHttpAuthRequest(webView(player), login, "host", "realm");
        return login.answer;
    }

    @Before
    public void emptyFeed() throws Exception {
        Host.serveFeed(Host.feed());
    }

    private MainActivity main;

    /** Plays a private presentation from the Private tab. */
    private Activity playPrivate() {
        main = (MainActivity) Host.launch();
        PrivateListTest.addPrivate(main, "Lobby", "lobby");
        main.viewPager.setCurrentItem(1);
        Host.run(100);
        // Row 0 of the Private list is the presentation just added.
        Host.select((ListView) main.findViewById(R.id.listViewPanelPrivate), 0);
        main.playButton.performClick();
        return Host.follow();
    }

    @Test
    public void playsFromPrivateTabAnswersLoginAndGoesBack() {
        Activity player = playPrivate();
        // Playing finishes MainActivity.
        assertTrue(main.isFinishing());
        assertTrue(player instanceof FullscreenWebViewActivity);
        assertEquals("https://slides.example/lobby", loaded(player));
        assertEquals("lobby:secret", askLogin(player));

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Page 1 is the Private tab the presentation was played from.
        assertEquals(1, ((MainActivity) Host.follow()).getCurrentPageView());
    }

    @Test
    public void networkBackReloadsAndLossIsTold() {
        Activity player = playPrivate();

        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(100);
        // A connectivity change while a network is up leads to exactly one reload.
        assertEquals(1, shadowOf(webView(player)).getReloadInvocations());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same broadcast gives the loss toast and no second reload.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.run(100);
        assertEquals("Internet connection lost", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView(player)).getReloadInvocations());
    }

    @Test
    public void changingTimeAndRemoteKeysMoveThroughStarredPresentations() {
        Activity first = Host.launch();
        ParseJsonToDB db = new ParseJsonToDB(first);
        for (String name : new String[]{"lobby", "hall", "bar"}) {
            Presentation p = PrivateListTest.addPrivate(first, name, name);
            // bar stays unstarred, so the starred sequence is lobby then hall.
            p.setStarred(name.equals("bar") ? 0 : 1);
            db.setStarredPresentation(p);
        }
        // 30 seconds, so the player changes presentation after 30000 ms.
        PreferenceManager.getDefaultSharedPreferences(first).edit()
                .putString(first.getString(R.string.settingsChangingTimeValue), "30").commit();

        main = (MainActivity) Host.launch();
        Host.select((ListView) main.findViewById(R.id.listViewPanelFav), 0);
        main.playButton.performClick();
        Activity player = Host.follow();
        assertEquals("https://slides.example/lobby", loaded(player));

        // 29 s leaves the page unchanged; one more second reaches the 30 s mark and hall loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("https://slides.example/lobby", loaded(player));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://slides.example/hall", loaded(player));
        // The new page gets its own login from hall's JSON.
        assertEquals("hall:secret", askLogin(player));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // hall is the last starred one, so the next change wraps to lobby.
        assertEquals("https://slides.example/lobby", loaded(player));

        // Left from lobby has no previous starred one and wraps to the last, hall.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("https://slides.example/hall", loaded(player));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("https://slides.example/lobby", loaded(player));
    }

    @Test
    public void refusedLoginUnstarsPublicFavourite() throws Exception {
        Host.serveFeed(Host.feed(Host.item(101, "Welcome", "news")));
        main = (MainActivity) Host.launch();
        ListView publicList = main.findViewById(R.id.listViewPanelPublic);
        Host.runUntil(() -> publicList.getCount() > 0);
        // Tapping the star makes this public presentation a favourite.
        publicList.getAdapter().getView(0, null, publicList).findViewById(R.id.starTextView).performClick();

        main = (MainActivity) Host.launch();
        assertEquals(0, main.getCurrentPageView());
        Host.select((ListView) main.findViewById(R.id.listViewPanelFav), 0);
        main.playButton.performClick();
        // Gives the player time to start before Host.follow() picks it up.
        Host.run(2500);
        Activity player = Host.follow();
        assertEquals("https://www.presentations.example/p/101", loaded(player));

        assertEquals("u101:p101", askLogin(player));
        // Asked a second time, the player cancels, which counts as a refused login.
        assertEquals("cancel", askLogin(player));
        assertTrue(player.isFinishing());
        main = (MainActivity) Host.follow();
        assertEquals(0, main.getCurrentPageView());
        // Longer than the player's 2000 ms delay, so the NO_PRES broadcast has reached the
        // favourite list.
        Host.run(2500);
        assertTrue(ShadowToast.showedToast("Wrong login or presentation was deleted on server"));
        assertTrue(ShadowToast.showedToast("Presentation has been unstarred"));
        // The refused presentation is unstarred in the database and is gone from the Favorite
        // list.
        assertTrue(new ParseJsonToDB(main).getAllStarredPresentations().isEmpty());
        assertEquals(0, ((ListView) main.findViewById(R.id.listViewPanelFav)).getCount());
    }
}
