/*
 * Robolectric tests for what the first launch opens and for relaunch after boot. Each test serves
 * an empty feed; the tab chosen depends on whether anything is starred, and autostart with a
 * starred default goes straight to the player. The boot helper writes the RESTART_APP flag and
 * then sends a broadcast, so the flag must be set before the broadcast is handled.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String RESET = "All preferences (including autostart and starred presentations) have been reset";

    @Before
    public void emptyFeed() throws Exception {
        Host.serveFeed(Host.feed());
    }

    @Test
    public void freshInstallResetsPreferencesAndOpensPublicTab() {
        Activity activity = Host.launch();
        // A fresh install resets preferences, shows this toast and, with nothing starred, opens
        // the Public tab.
        assertTrue(ShadowToast.showedToast(RESET));
        assertTrue(activity instanceof MainActivity);
        assertEquals(2, ((MainActivity) activity).getCurrentPageView());
    }

    @Test
    public void opensFavoriteTabWhenSomethingIsStarred() {
        Activity first = Host.launch();
        Presentation lobby = PrivateListTest.addPrivate(first, "Lobby", "lobby");
        lobby.setStarred(1);
        new ParseJsonToDB(first).setStarredPresentation(lobby);

        // no second reset: the star is kept and the Favorite tab opens
        MainActivity main = (MainActivity) Host.launch();
        assertEquals(0, main.getCurrentPageView());
    }

    @Test
    public void autostartOpensTheDefaultPresentation() {
        Activity first = Host.launch();
        Presentation lobby = PrivateListTest.addPrivate(first, "Lobby", "lobby");
        lobby.setStarred(1);
        lobby.setDefaultStar(1);
        new ParseJsonToDB(first).setStarredPresentation(lobby);
        // Both keys are set: presAutostart backs the settings check box and START_WITH_PRES is the
        // flag SettingsTest sees the box write.
        PreferenceManager.getDefaultSharedPreferences(first).edit()
                .putBoolean("presAutostart", true).putBoolean("START_WITH_PRES", true).commit();

        Activity player = Host.launch();
        assertTrue(player instanceof FullscreenWebViewActivity);
        assertEquals("https://slides.example/lobby", shadowOf(PlayerTest.webView(player)).getLastLoadedUrl());
    }

    private static void boot(String action, boolean restartApp) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("RESTART_APP", restartApp).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        Host.run(100);
    }

    @Test
    public void bootRelaunchesOnlyWhenAsked() {
        // With RESTART_APP false nothing relaunches even after a boot broadcast.
        boot(Intent.ACTION_BOOT_COMPLETED, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // SCREEN_ON is not treated as a boot, even with RESTART_APP true.
        boot(Intent.ACTION_SCREEN_ON, true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        boot("android.intent.action.QUICKBOOT_POWERON", true);
        // peek rather than get leaves the intent queued for Host.follow below to start.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("REBOOTED", false));

        // the relaunch reports the reboot
        Host.follow();
        boolean rebootHit = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // The relaunch is checked through the log lines the analytics tracker writes under the
            // Analytics tag.
            rebootHit |= item.msg.contains("&ea=Reboot");
        }
        assertTrue(rebootHit);
    }
}
