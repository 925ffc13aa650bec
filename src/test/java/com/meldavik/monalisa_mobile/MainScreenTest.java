/*
 * Launches the main screen on an empty feed and checks its three tabs, the enabled state of the
 * seven bottom bar buttons as the pager moves between tabs, and that back finishes the activity.
 */
package com.meldavik.monalisa_mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** play, add, delete, refresh, share, defaultStarAdd, settings */
    private static boolean[] bar(MainActivity main) {
        // Order fixed by the array literal; the expected arrays below use the same positions.
        return new boolean[]{main.playButton.isEnabled(), main.addButton.isEnabled(),
                main.deleteButton.isEnabled(), main.refreshButton.isEnabled(), main.shareButton.isEnabled(),
                main.defaultStarAdd.isEnabled(), main.settingsButton.isEnabled()};
    }

    @Test
    public void threeTabsEachEnablingItsButtonsAndBackLeaves() throws Exception {
        Host.serveFeed(Host.feed());
        MainActivity main = (MainActivity) Host.launch();
        assertEquals(3, main.tabLayout.getTabCount());
        assertEquals("Favorite", main.tabLayout.getTabAt(0).getText());
        assertEquals("Private", main.tabLayout.getTabAt(1).getText());
        assertEquals("Public", main.tabLayout.getTabAt(2).getText());

        // On the Favorite tab add and delete are off and refresh is on.
        assertArrayEquals(new boolean[]{true, false, false, true, true, true, true}, bar(main));
        main.viewPager.setCurrentItem(1);
        Host.run(100);
        // Moving to Private enables add and delete and disables refresh.
        assertArrayEquals(new boolean[]{true, true, true, false, true, true, true}, bar(main));
        main.viewPager.setCurrentItem(0);
        Host.run(100);
        // Back on Favorite, refresh stays off, unlike at launch.
        assertArrayEquals(new boolean[]{true, false, false, false, true, true, true}, bar(main));

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
