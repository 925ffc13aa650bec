package com.meldavik.monalisa_mobile;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallResetsPreferencesAndOpensPublicTab() throws Exception {
        Host.serveFeed("{\"monalisa\":{\"channel\":{\"item\":[]}}}");
        Activity activity = Host.launch();
        assertEquals("All preferences (including autostart and starred presentations) have been reset",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity instanceof MainActivity);
        assertEquals(2, ((MainActivity) activity).getCurrentPageView());
    }
}
