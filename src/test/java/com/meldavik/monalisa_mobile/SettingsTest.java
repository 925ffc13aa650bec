/*
 * Robolectric tests for the settings screen opened from the Private tab. Each test finds
 * preferences by key in the PreferenceFragment, clicks them or calls their change listener, then
 * checks SharedPreferences, dialogs and the intents started. The orientation test also goes back
 * to MainActivity to confirm it reads the stored values.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private Activity settings;
    private PreferenceFragment fragment;

    /** Opens the settings from the Private tab. */
    @Before
    public void openSettings() throws Exception {
        Host.serveFeed(Host.feed());
        main = (MainActivity) Host.launch();
        main.viewPager.setCurrentItem(1);
        Host.run(100);
        main.settingsButton.performClick();
        settings = Host.follow();
        // The preferences live in the fragment placed in the activity's content container.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
    }

    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Clicking through the preference screen runs the same handler as a tap in the list.
        preference(key).performClick(fragment.getPreferenceScreen());
        Host.run(100);
    }

    @Test
    public void listSettingsAreStoredWhereTheAppReadsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        ListPreference appOrientation = (ListPreference) preference("orientationAppValue");
        // "-2" is the orientation value before any change.
        assertEquals("-2", appOrientation.getValue());
        appOrientation.getOnPreferenceChangeListener().onPreferenceChange(appOrientation, "0");
        assertEquals("0", prefs.getString("orientationAppValue", null));
        // Changing the orientation stores the value and finishes the settings screen.
        assertTrue(settings.isFinishing());

        ListPreference changing = (ListPreference) preference("changing");
        changing.getOnPreferenceChangeListener().onPreferenceChange(changing, "60");
        // The "changing" preference is stored under the key named by a string resource, not under
        // its own key.
        assertEquals("60", prefs.getString(settings.getString(R.string.settingsChangingTimeValue), null));

        // back to the tab it came from, in the chosen orientation
        settings.onBackPressed();
        MainActivity back = (MainActivity) Host.follow();
        assertEquals(1, back.getCurrentPageView());
        // The stored "0" equals ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, and the back press
        // returns to the Private tab it came from.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, back.getRequestedOrientation());
    }

    @Test
    public void autostartPresentationNeedsADefaultOne() {
        click("presAutostart");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.defaultPresTitle), shadowOf(dialog).getTitle().toString());
        // With no default presentation the click shows a dialog instead, and confirming it leaves
        // autostart off in the box and in START_WITH_PRES.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertFalse(((CheckBoxPreference) preference("presAutostart")).isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("START_WITH_PRES", false));

        Presentation lobby = PrivateListTest.addPrivate(settings, "Lobby", "lobby");
        lobby.setStarred(1);
        lobby.setDefaultStar(1);
        new ParseJsonToDB(settings).setStarredPresentation(lobby);
        // Once a starred default row exists the same click turns START_WITH_PRES on.
        click("presAutostart");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("START_WITH_PRES", false));
    }

    @Test
    public void emailSupportOpensAChooser() {
        click("email");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent, whose first recipient is the support address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
