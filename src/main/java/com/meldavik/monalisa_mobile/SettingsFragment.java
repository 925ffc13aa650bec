/*
 * Builds the app's settings screen from the fragment_settings preference XML and wires each entry
 * to code that mirrors choices into the default SharedPreferences. The orientation and
 * changing-time lists write the chosen value themselves and then set it on the list, returning
 * false so the framework stores nothing on its own. Choosing the app orientation also finishes and
 * relaunches the host activity. Two checkboxes copy their state into the RESTART_APP and
 * START_WITH_PRES flags that StartActivity resets, the second only when a default starred
 * presentation exists. Other entries open the light settings screen, a market page, a web page or
 * an email chooser.
 */
package com.meldavik.monalisa_mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class SettingsFragment extends PreferenceFragment {

    private ListPreference changingPres;
    private ListPreference orientationScreen;
    private ListPreference orientationAppScreen;
    private CheckBoxPreference autostart;
    private CheckBoxPreference presAutostart;
    /**
     * Default shared preferences of the host activity, assigned at the top of onCreateView; every
     * listener below reads and writes through it, so it must be set before any of them run.
     */
    private SharedPreferences prefs;
    /**
     * Created in onCreateView, but replaced with a fresh builder each time the
     * missing-default-presentation dialog is shown.
     */
    private AlertDialog.Builder builder;


    /**
     * Does all setup during view creation: it loads defaults and the preference XML, lets the
     * superclass build the list view, then looks up each preference by key and attaches listeners.
     * No findPreference result is checked for null, so every key used here must exist in
     * fragment_settings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With readAgain false, XML defaults are applied only if they have not been applied
        // before, so values the user already stored are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
        // Preferences must be added before the findPreference calls below, or those lookups return
        // null.
        addPreferencesFromResource(R.xml.fragment_settings);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        builder = new AlertDialog.Builder(getActivity());

        orientationAppScreen = (ListPreference) findPreference(getString(R.string.settingsOrientAppVal));
        orientationAppScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(getString(R.string.settingsOrientAppVal), String.valueOf(newValue));
                // commit writes synchronously, so the new orientation is stored before the
                // activity is finished and started again with its own intent below.
                edit.commit();
                Log.v("MONALISA", "Check orientation  - " + orientationAppScreen.getEntry() + " " + newValue);
                // The list is updated by hand because this listener returns false, which tells the
                // framework to discard the change; the value was already persisted above.
                orientationAppScreen.setValue(String.valueOf(newValue));
                // Finishing and then starting the same intent recreates the host activity after
                // the value has been saved.
                getActivity().finish();
                getActivity().startActivity(getActivity().getIntent());

                return false;
            }
        } );
        // With no stored value, the list falls back to the string "-2", and setValue also persists
        // it.
        if (orientationAppScreen.getValue() == null) {
            Log.v("MONALISA", "Check orientation 2 - " + orientationAppScreen.getValue() + " " + orientationAppScreen.getEntry());
            orientationAppScreen.setValue(String.valueOf(-2));
        }

        orientationScreen = (ListPreference) findPreference(getString(R.string.orientVal));
        orientationScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(getString(R.string.orientVal), String.valueOf(newValue));
                // apply is used here because no restart follows. The list is again set by hand
                // because the listener returns false.
                edit.apply();
                Log.v("MONALISA", "Check orientation  - " + orientationScreen.getEntry() + " " + newValue);
                orientationScreen.setValue(String.valueOf(newValue));

                return false;
            }
        } );
        if (orientationScreen.getValue() == null) {
            Log.v("MONALISA", "Check orientation 2 - " + orientationScreen.getValue() + " " + orientationScreen.getEntry());
            // With nothing stored, the first entry of the list becomes the value.
            orientationScreen.setValueIndex(0);
        }


        // This list is found by the literal key "changing", but its value is mirrored into the
        // settingsChangingTimeValue key and seeded from it, using "0" when that key is absent.
        changingPres = (ListPreference) findPreference("changing");
        changingPres.setValue(prefs.getString(getString(R.string.settingsChangingTimeValue), String.valueOf(0)));
        changingPres.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(getString(R.string.settingsChangingTimeValue), String.valueOf(newValue));
                edit.commit();
                Log.v("MONALISA", "Check changing  - " + changingPres.getEntry() + " " + newValue);
                changingPres.setValue(String.valueOf(newValue));

                return false;
            }
        } );
        if (changingPres.getValue() == null) {
            Log.v("MONALISA", "Check changing 2 - " + changingPres.getValue() + " " + changingPres.getEntry());
            changingPres.setValueIndex(0);
        }

        autostart = (CheckBoxPreference) findPreference(getString(R.string.settingsAutostart));
        // The checkbox shows the separate RESTART_APP flag rather than its own stored key, so the
        // two stay in step only through the click listener below.
        autostart.setChecked(prefs.getBoolean("RESTART_APP", false));
        autostart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                SharedPreferences.Editor edit = prefs.edit();
                // The framework toggles the checkbox before it calls the click listener, so
                // isChecked already holds the new state.
                if (autostart.isChecked()) {
                    edit.putBoolean("RESTART_APP", true);
                }else {
                    edit.putBoolean("RESTART_APP", false);
                }
                edit.commit();
                Log.v("MONALISA", "TURN ON SYSTEM ) ) " + prefs.getBoolean("RESTART_APP", false));

                // Returning false lets the remaining click handling of the preference continue.
                return false;
            }
        });

        presAutostart = (CheckBoxPreference) findPreference(getString(R.string.settingsPresAutostart));
        // The initial state comes from the "presAutostart" key, while clicks write
        // START_WITH_PRES; StartActivity resets both on a cleared start.
        presAutostart.setChecked(prefs.getBoolean("presAutostart", false));
        presAutostart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                SharedPreferences.Editor edit = prefs.edit();
                if (presAutostart.isChecked()) {
                    ParseJsonToDB parse = new ParseJsonToDB(getActivity());
                    // A starred default id of -1 or lower means there is none, so autostart with a
                    // presentation is refused on that branch.
                    if ((parse.getDefaultPresentationStarredId()) > -1) {
                        edit.putBoolean("START_WITH_PRES", true);
                        edit.commit();
                    } else {
                        // No flag is written on this path. The box, already checked by the click,
                        // is unchecked again whether the dialog is confirmed or cancelled.
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setIcon(R.mipmap.main_icon)
                                .setTitle(R.string.defaultPresTitle)
                                .setMessage(R.string.defaultPresMsg);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                presAutostart.setChecked(false);
                                dialog.dismiss();
                            }
                        });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                presAutostart.setChecked(false);
                            }
                        });

                        builder.show();
                    }
                } else {
                    edit.putBoolean("START_WITH_PRES", false);
                    edit.commit();
                }
                Log.v("MONALISA", "turn on with pres " +
                        prefs.getBoolean("START_WITH_PRES", false));

                // Returning true consumes the click, so no further click handling runs.
                return true;
            }
        });

        Preference lights = findPreference(getString(R.string.settingsLights));
        lights.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LightSettingsActivity.class);
                startActivity(intent);

                return true;
            }
        });

        Preference rate = findPreference(getString(R.string.settingsRate));
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));

                return false;
            }
        });

        Preference settingsName = findPreference(getString(R.string.settingsName));
        settingsName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.web)));
                startActivity(myIntent);

                return false;
            }
        });

        Preference settingsEmail = findPreference(getString(R.string.settingsEmail));
        settingsEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendEmail();

                return false;
            }
        });

        return view;
    }

    /**
     * Opens a chooser of email apps with the support address, a subject from resources, and a body
     * that ends with a footer giving the Android release and the app's version name. If the
     * version lookup fails, the footer says UNKNOWN. If no app can handle the chooser, the error
     * is logged, and a short toast is shown while the fragment is still attached to an activity.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String mail = "support@helpdesk.example";
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String appVersion = "UNKNOWN";
        try {
            PackageInfo pInfo = getActivity().getApplicationContext().getPackageManager()
                    .getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Log.e("MONALISA", "PackageManager.NameNotFoundException error", e);
        }
        String extraText = "\n" + "________________\n\n" + "Extra information about device: - " + "Android version: "
                + androidVersion + " - " + "Application version: " + appVersion;

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        emailIntent.setData(Uri.parse(mail));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.supportMonalisa));
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        try {
            // createChooser makes the user pick an app each time instead of using a saved default.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.sendMail)));
        } catch (android.content.ActivityNotFoundException ex) {
            Log.e("MONALISA", "SettingsFrag ActivityNotFoundException ", ex);
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.noEmailClient, Toast.LENGTH_SHORT).show();
            }
        }

        Log.v("MONALISA", extraText);
    }
}
