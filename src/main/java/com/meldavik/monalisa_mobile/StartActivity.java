/*
 * Acts as the launch dispatcher: it can report a reboot to the analytics tracker, resets settings
 * and starred presentations on a cleared start, and then forwards to either the fullscreen viewer
 * of the default starred presentation or the main screen. It finishes itself in both cases. The
 * decision uses START_WITH_PRES as it stood before any reset, together with starred data from
 * ParseJsonToDB, which SettingsFragment also uses to gate that same flag.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if app has been rebooted
        Intent intentActivity = getIntent();
        // Only a launch carrying REBOOTED set to true sends analytics; a plain launch goes
        // straight to the preference checks.
        Boolean rebooted = intentActivity.getBooleanExtra("REBOOTED", false);
        if (rebooted) {
            Monalisa application = new Monalisa();
            Tracker mTracker = application.getTracker(
                    Monalisa.TrackerName.MONALISA_APP_TRACKER, getApplicationContext());

            // Gain information about device
            String androidVersion = android.os.Build.VERSION.RELEASE;
            String phoneVersion = Build.MANUFACTURER;
            String appVersion = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                Log.e("MONALISA", "StartActivity NameNotFoundException", e);
            }

            // The user id joins app version, Android release and manufacturer with slashes; if the
            // version lookup fails, appVersion stays empty and the id begins with a slash.
            String idTracker = appVersion + "/" + androidVersion + "/" + phoneVersion;

            mTracker.set("&uid", idTracker);
            mTracker.setAppId(idTracker);
            mTracker.setScreenName(this.getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Reboot")
                    .setLabel("ApplicationRebooted")
                    .build());
            Log.v("MONALISA", "After Rebooted in StartActivity " + mTracker.toString());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the reset below, so a start that clears preferences still decides with the
        // previously stored flag.
        boolean autoStartPres = prefs.getBoolean("START_WITH_PRES", false);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("integrate");
        edit.commit();

        final ParseJsonToDB parse = new ParseJsonToDB(getApplicationContext());

        // "clear" defaults to true, so a start with no stored flag wipes the stars and resets the
        // autostart flags and the changing time to "0". The flag is then stored as false, so later
        // starts skip this.
        if (prefs.getBoolean("clear", true)) {
            Log.v("MONALISA", "Autopresentation change to false");

            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.fragment_settings, false);
            DatabaseHandler db = new DatabaseHandler(getApplicationContext());
            db.clearStars();
            db.close();

            edit.putBoolean("clear", false);
            edit.putBoolean("presAutostart", false);
            edit.putBoolean("START_WITH_PRES", false);
            edit.putBoolean("RESTART_APP", false);
            edit.putString(getString(R.string.settingsChangingTimeValue), String.valueOf(0));
            edit.apply();
            Toast.makeText(getApplicationContext(), "All preferences (including " +
                    "autostart and starred presentations) have been reset", Toast.LENGTH_LONG).show();
        }


        int id = parse.getDefaultPresentationStarredId();
        List<Presentation> pres = parse.getAllStarredPresentations();
        Log.v("MONALISA", "On Start " + id + " " + autoStartPres);

        // Both conditions are needed: the flag alone does not launch the viewer when there is no
        // starred default (id -1 or lower).
        if (autoStartPres && id > -1) {
            final Presentation p = parse.getPresentation(id);
            Log.v("MONALISA", "APLIKACJA " + p.getUrl() + " " + p.getId());
            Log.v("MONALISA", "Load another pres" + Thread.activeCount());
            Thread t = new Thread() {
                public void run() {
                    Intent i = new Intent(getApplicationContext(), FullscreenWebViewActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from this activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("url", p.getUrl());
                    i.putExtra("json", p.getJson());
                    i.putExtra("id", p.getId());
                    i.putExtra("mode", p.getMode());
                    i.putExtra("isStarred", p.getStarred());
                    i.putExtra("startFrag", 0);
                    getApplicationContext().startActivity(i);
                }
            };
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();

            // finish runs right after the thread starts, without waiting for the launch, so this
            // activity leaves no entry behind.
            finish();
        } else {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With no starred presentations, the main screen is asked to open with startFrag 2;
            // otherwise it gets 0.
            if (pres == null || pres.isEmpty()) {
                i.putExtra("startFrag", 2);
            } else {
                i.putExtra("startFrag", 0);
            }
            getApplicationContext().startActivity(i);

            finish();
        }
    }
}
