/*
 * Shows three pages of presentation lists (favorite, private, public) in a tabbed ViewPager and
 * keeps the page index in startFrag, so onCreate, onResume, onPageSelected and the QR result
 * handler all land on the same page and call that fragment's reloadBar. onCreate sends a screen
 * view and a start event to Google Analytics, creates a folder on external storage, may switch
 * presentation autostart off, and gives the toolbar buttons an icon font. onResume then requests a
 * screen orientation, using a rotation passed in the launching intent once before falling back to
 * the live display rotation. Scanned QR codes arrive as Base64 text that is decoded and passed to
 * ParseJsonToDB.
 */
package com.meldavik.monalisa_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Main activity for the application, start activity, this activity manage the 3 fragments.
 *
 */
public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Folder name created directly under the external storage root in onCreate.
     */
    private static final String MONALISA_LOG_DIR = "Monalisa";
    /**
     * Log tag used for every log call in this class.
     */
    private static final String MONALISA = "MONALISA";
    protected static final String URL = "http://www.channels.example/channel.json";

    /**
     * Toolbar buttons looked up in onCreate; being protected, they are reachable from subclasses
     * and classes in the same package.
     */
    protected TextView playButton, refreshButton, addButton, shareButton, deleteButton, defaultStarAdd, settingsButton;
    private MainActivity mainActivity;
    private SharedPreferences prefs;
    /**
     * Page index to show: 0 favorite, 1 private, 2 public, and any other value falls back to the
     * favorite page. Read from the intent, then updated by onPageSelected and onActivityResult so
     * that onResume restores it.
     */
    protected int startFrag;
    /**
     * Asset path of the icon font, built as ROOT plus the file name and loaded with
     * Typeface.createFromAsset.
     */
    public static final String ROOT = "fonts/", FONTAWESOME = ROOT + "fontawesome-webfont.ttf";
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Rotation passed in through the "rotation" extra; -10 means none. onResume uses a
     * non-negative value once, then resets it to -10 so later resumes read the live display
     * rotation.
     */
    private int oriental = -10;

    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Initialisation
     * Google Analytics initialisation.
     * Icon font of the buttons
     * set viewpager.
     *
     * @param savedInstanceState saved state passed on to the parent class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are fetched first because the autostart check further down reads them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Log.v(MONALISA, "TEST TEST - onCreate ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Get the application to reach the Google Analytics tracker.
        Monalisa application = (Monalisa) getApplication();

        Log.i(MONALISA, "ANALYTICS _ Setting screen name: " + getClass().getSimpleName());
        // Stays "UNKNOWN" when the package lookup fails.
        String appVersion = "UNKNOWN";
        String androidVersion = String.valueOf(android.os.Build.VERSION.RELEASE);
        String phoneVersion = String.valueOf(android.os.Build.MANUFACTURER);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(MONALISA, "PackageManager.NameNotFoundException error", e);
        }

        // Joined as version/release/manufacturer, e.g. app version "1.0", Android release "9" and
        // manufacturer "X" give "1.0/9/X".
        String idTracker = appVersion + "/" + androidVersion + "/" + phoneVersion;

        Tracker mTracker = application.getTracker(
                Monalisa.TrackerName.MONALISA_APP_TRACKER, getApplicationContext());
        // The same string is set as both user id and app id, so hits group by app version, OS
        // release and manufacturer.
        mTracker.set("&uid", idTracker);
        mTracker.setAppId(idTracker);
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // A screen view and then this StartApp event are sent on every onCreate call.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("StartApp")
                .setLabel("ApplicationStarted")
                .build());

        //Set up analytics tracking.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        File path = new File(Environment.getExternalStorageDirectory(), MONALISA_LOG_DIR);
        // The boolean from mkdirs is ignored, so neither an existing folder nor a failed creation
        // is reported.
        path.mkdirs();
        // Check if autopresentation is on.
        boolean autoStartPres = prefs.getBoolean("START_WITH_PRES", false);
        ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getApplicationContext());
        // An id of -1 is treated as no default starred presentation; with START_WITH_PRES on,
        // changeSettings then clears the autostart flags.
        int id = parseJsonToDB.getDefaultPresentationStarredId();

        if (autoStartPres && id == -1) {
            changeSettings();
        }

        //Start to the last fragment started.
        Intent intent = getIntent();
        // Defaults to 0, the favorite page, when the extra is absent.
        startFrag = intent.getIntExtra("startFrag", 0);
        Log.v(MONALISA, "TEST TEST - onCreate after " + startFrag);
        // Defaults to -10 when absent, which onResume treats as no rotation given.
        oriental = intent.getIntExtra("rotation", -10);

        mainActivity = this;

        //get the reference of tab and view pager.
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        //Keep one page on each side of the current one in memory
        viewPager.setOffscreenPageLimit(1);

        //Create the adapter holding the fragments
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        //add and name fragments that will be displayed.
        viewPagerAdapter.addFragments("Favorite");
        // Insertion order fixes the page indices 0 Favorite, 1 Private, 2 Public, which the casts
        // to FavoriteListFragment, PrivateListFragment and PublicListFragment rely on; reordering
        // these calls breaks those casts.
        viewPagerAdapter.addFragments("Private");
        viewPagerAdapter.addFragments("Public");
        //set adapter to viewPager
        viewPager.setAdapter(viewPagerAdapter);
        //Setting the tabs to viewPager
        tabLayout.setupWithViewPager(viewPager);
        //Set the onPageChange listener
        viewPager.addOnPageChangeListener(this);

        //give focus to whatever position the viewpager is on
        viewPager.setCurrentItem(0);
        // Posting defers onPageSelected until the view's queued work runs after onCreate returns,
        // so it reloads whichever page is current then, including the startFrag page chosen below.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                onPageSelected(viewPager.getCurrentItem());
            }
        });
        viewPager.invalidate();

        //Use the icon font for the buttons
        Typeface font = Typeface.createFromAsset(getAssets(), FONTAWESOME);
        // One Typeface instance is loaded once and shared by all seven buttons.
        playButton = findViewById(R.id.play);
        addButton = findViewById(R.id.add);
        deleteButton = findViewById(R.id.delete);
        refreshButton = findViewById(R.id.refresh);
        shareButton = findViewById(R.id.share);
        defaultStarAdd = findViewById(R.id.defaultStarAdd);
        settingsButton = findViewById(R.id.settings);

        playButton.setTypeface(font);
        addButton.setTypeface(font);
        deleteButton.setTypeface(font);
        refreshButton.setTypeface(font);
        shareButton.setTypeface(font);
        settingsButton.setTypeface(font);
        defaultStarAdd.setTypeface(font);


        //Set on start the current fragment on the last that was visited by the user.
        if (startFrag == 1) {
            viewPager.setCurrentItem(1, false);
            Fragment fragment = viewPagerAdapter.getFragment(1);
            if (fragment != null) {
                ((PrivateListFragment) fragment).reloadBar();
            }
        } else if (startFrag == 2) {
            viewPager.setCurrentItem(2, false);
            Fragment fragment = viewPagerAdapter.getFragment(2);
            if (fragment != null) {
                ((PublicListFragment) fragment).reloadBar();
            }
        } else {
            viewPager.setCurrentItem(0, false);
            Fragment fragment = viewPagerAdapter.getFragment(0);
            if (fragment != null) {
                ((FavoriteListFragment) fragment).reloadBar();
            }
        }
    }

    /**
     * @return the position of the current page.
     */
    public int getCurrentPageView() {
        return viewPager.getCurrentItem();
    }


    /**
     * Set appropriate oriental depending if tablet or mobile.
     * Set orientation of screen relative of the settings (sensor, fix settings etc...)
     *
     * @param context context used to read the preferences
     * @param rot     current rotation of the display
     */
    protected void setOrientation(Context context, int rot) {

        Log.v(MONALISA, "ORIENTATION DEFAULT + " + Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        //Adapt new orientation set by the user within settings.
        boolean tabletSize = Monalisa.isTabletSize();
        // Reassigns the shared prefs field using the given context.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "-2" is the default; any other stored value must be an integer string, since the else
        // branch parses it and compares it with ActivityInfo orientation constants.
        String orientationFixApp = prefs.getString("orientationAppValue", String.valueOf(-2));

        Log.v(MONALISA, "Configuration.size 2 " + tabletSize + " " + rot + " " + orientationFixApp);
        // Rotation-following mode applies only when the preference is "-2" and system auto-rotate
        // is on (setting value 1).
        if (orientationFixApp.equalsIgnoreCase(String.valueOf(-2)) &&
                Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {

            int oldRot = rot;
            // Tablets are always mapped to landscape, whatever rot is.
            if (tabletSize) {
                oldRot = Surface.ROTATION_90;
            }
            // Maps display rotation to an orientation lock, e.g. Surface.ROTATION_270 matches none
            // of the first three tests and gives reverse landscape.
            if (oldRot == Surface.ROTATION_0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.v(MONALISA, "Configuration.SCREEN_ORIENTATION_PORTRAIT");
            } else if (oldRot == Surface.ROTATION_90) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.v(MONALISA, "Configuration.SCREEN_ORIENTATION_LANDSCAPE");
            } else if (oldRot == Surface.ROTATION_180) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Log.v(MONALISA, "Configuration.SCREEN_ORIENTATION_REVERSE_PORTRAIT");
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                Log.v(MONALISA, "Configuration.SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
            }

        } else {
            // If the preference is "-2" but auto-rotate is off, -2 matches none of the four
            // constants, so no orientation is requested; other unmatched values likewise change
            // nothing.
            int orientationApp = Integer.parseInt(orientationFixApp);
            if (orientationApp == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.v(MONALISA, "2" + "Configuration.ORIENTATION_landscape");
            } else if (orientationApp == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.v(MONALISA, "2" + "Configuration.SCREEN_ORIENTATION_PORTRAIT");
            } else if (orientationApp == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                Log.v(MONALISA, "2" + "Configuration.ORIENTATION_LANDSCAPE REV");
            } else if (orientationApp == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Log.v(MONALISA, "2" + "Configuration.ORIENTATION_PORTRAIT REV");
            }
        }
        // Same test as above: in rotation-following mode the lock just set is replaced by
        // SCREEN_ORIENTATION_UNSPECIFIED, so the last request made is unspecified.
        if (orientationFixApp.equalsIgnoreCase(String.valueOf(-2)) &&
                Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Handle the add presentation via QR code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult gives null when the request code is not the scanner's, so any other
        // activity result reaches the final branch and shows the error toast.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            Log.v(MONALISA, "A RES" + result);

            Log.v(MONALISA, "QR Content " + result.getContents());
            Log.v(MONALISA, "QR FormatName " + result.getFormatName());
            Log.v(MONALISA, "QR " + result);
            // A cancelled scan or a scan with no content shows the error toast instead.
            if (resultCode == RESULT_OK && result.getContents() != null) {
                final byte[] decodedResult;
                try {
                    // The QR text must be Base64; Base64.decode throws IllegalArgumentException on
                    // malformed input, which ends handling with a toast.
                    decodedResult = Base64.decode(result.getContents(), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getApplicationContext(), "Problem with qr code", Toast.LENGTH_LONG).show();
                    return;
                }
                String decodedString = "";
                try {
                    // UTF-8 is a standard charset on every Java platform, so the catch, which
                    // would leave an empty string, is not expected to run; a newline is appended
                    // to the decoded text.
                    decodedString = new String(decodedResult, "UTF-8") + "\n";
                } catch (UnsupportedEncodingException e) {
                    Log.e(MONALISA, "UnsupportedEncodingException", e);
                }

                Log.v(MONALISA, "ADD DECODED: " + decodedString);

                //send to db the new presentation.
                ParseJsonToDB parseJsonToDB = new ParseJsonToDB(getApplicationContext());
                // The decoded text, newline included, is handed as-is to addPresentation.
                parseJsonToDB.addPresentation(decodedString);

                //Display scanned presentation on fragment private presentation.
                viewPager = findViewById(R.id.viewPager);

                // Jumps to the private page and records it in startFrag; onActivityResult runs
                // before onResume, so the following onResume stays on this page.
                viewPager.setCurrentItem(1, false);
                startFrag = 1;
                Fragment f = viewPagerAdapter.getFragment(1);
                ((PrivateListFragment) f).reloadBar();
                // Runs the same refresh as a user tab change, including a second reloadBar.
                onPageSelected(1);
            } else {
                Toast.makeText(getApplicationContext(), "Problem with qr code", Toast.LENGTH_LONG).show();
                Log.v(MONALISA, "QR No data 1");
            }
        } else {
            Toast.makeText(getApplicationContext(), "Problem with qr code", Toast.LENGTH_LONG).show();
            Log.v(MONALISA, "QR No data 2");
        }
    }

    /**
     * Required by OnPageChangeListener; scroll progress needs no handling here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Reload the interface of current page chosen by the user.
     *
     * @param position position of the selected page
     */
    @Override
    public void onPageSelected(int position) {

        // Records the position in startFrag, then calls the fragment's onCreate with an empty
        // Bundle and its onResume directly to refresh its content before reloadBar.
        Fragment fragment = viewPagerAdapter.getFragment(position);
        startFrag = position;
        if (fragment != null) {
            Bundle bundle = new Bundle();
            fragment.onCreate(bundle);
            fragment.onResume();
            //Reload the interface and the content depending on the fragment displayed
            switch (position) {
                // Casts follow the adapter order set in onCreate; position 0 and any other value
                // go to the favorite page.
                case 1:
                    ((PrivateListFragment) fragment).reloadBar();
                    break;
                case 2:
                    ((PublicListFragment) fragment).reloadBar();
                    break;
                default:
                    ((FavoriteListFragment) fragment).reloadBar();
                    break;
            }
        }
    }

    /**
     * Reset the orientation in case of changed and keep the fragments.
     */
    @Override
    protected void onResume() {
        // Restores the page held in startFrag on every resume, including after a scan result or
        // returning from another app.
        super.onResume();
        //Reload the current fragment before the screen rotation or return from another application.
        Log.v(MONALISA, "TEST TEST - buttons = onCreate before   " + startFrag);
        if (startFrag == 1) {
            viewPager.setCurrentItem(1, false);
            Fragment fragment = viewPagerAdapter.getFragment(1);
            if (fragment != null) {
                ((PrivateListFragment) fragment).reloadBar();

            }
            Log.v(MONALISA, "TEST TEST - buttons =  onCreate after in 1 private  " + startFrag);
        } else if (startFrag == 2) {
            viewPager.setCurrentItem(2, false);
            Fragment fragment = viewPagerAdapter.getFragment(2);
            if (fragment != null) {
                ((PublicListFragment) fragment).reloadBar();
            }
            Log.v(MONALISA, "TEST TEST - buttons =  onCreate after in 2 public  " + startFrag);
        } else {
            viewPager.setCurrentItem(0, false);
            Fragment fragment = viewPagerAdapter.getFragment(0);
            if (fragment != null) {
                ((FavoriteListFragment) fragment).reloadBar();
            }
            Log.v(MONALISA, "TEST TEST - buttons =  onCreate after in 0 fav  " + startFrag);
        }
        // A passed rotation is used once, e.g. extra 1 (Surface.ROTATION_90) on a phone in
        // rotation-following mode requests landscape; it is then reset to -10 so later resumes use
        // the display's rotation.
        if (oriental >= 0) {
            Log.v(MONALISA, "Configuration.sizeWER0 " + oriental + " ");
            setOrientation(this, oriental);
            oriental = -10;
        } else {
            int rot = getWindowManager().getDefaultDisplay().getRotation();
            setOrientation(this, rot);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Change settings autostart to false if the autostart is activated.
     */
    protected void changeSettings() {
        // Acts only when presAutostart is true, then clears both presAutostart and
        // START_WITH_PRES.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Check if autostart is on.
        if (prefs.getBoolean("presAutostart", false)) {

            Log.v(MONALISA, "AUTOPRES AUTOSTART OFF 360m");
            // Set the autopresentation to false if autostart is activated.
            Log.v(MONALISA, "Autopresentation change to false");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("presAutostart", false);
            editor.putBoolean("START_WITH_PRES", false);
            // commit writes synchronously, so the cleared flags are stored before the log line
            // reads them back.
            editor.commit();
            Log.v(MONALISA, "Change of presAutostart" + prefs.getBoolean("presAutostart", false));

            //tell the user that autostart got turn off.
            Toast.makeText(getApplicationContext(), "Presentation autostart has been turn off.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stop analytics when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Pairs with reportActivityStart in onCreate.
        super.onDestroy();

        // Stop analytics reporting.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Finish the whole task when going back.
     */
    @Override
    public void onBackPressed() {
        // finishAffinity also finishes the activities below this one in the current task that
        // share its affinity.
        super.onBackPressed();
        finishAffinity();
    }
}
