/*
 * Lets activities lock the screen orientation from a stored preference. The two-argument
 * setOrientation uses the app's own key. The three-argument form either turns the current display
 * rotation into an orientation through setMyRequestedOrientation or applies a fixed ActivityInfo
 * constant. In the follow-rotation case it then drops the lock again when the system auto-rotate
 * setting is on.
 */
package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

public class BaseActivity extends Activity {
	
	/**
	 * Callers pass the display's current Surface rotation as rot.
	 */
	protected void setOrientation(Context context, int rot) {
		setOrientation(context, rot, "orientationAppValue");
	}

	/**
	 * Applies the orientation preference under key (the app's is "orientationAppValue"), which is
	 * stored as a string and parsed, so a non-numeric value throws. -2 follows the given rotation, with tablets forced to landscape.
	 * 0, 1, 8 and 9 equal the ActivityInfo landscape, portrait, reverse-landscape and
	 * reverse-portrait constants. Any other value leaves the orientation unchanged.
	 */
	protected void setOrientation(Context context, int rot, String key) {  
		
		boolean tabletSize = Monalisa.isTabletSize();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -2 means no fixed orientation has been chosen for the app
        final int orientationFixApp = Integer.parseInt(prefs.getString(key, String.valueOf(-2)));
        
        Log.v("MONALISA", "Configuration.size " + tabletSize + " " + rot + " " + orientationFixApp );
        if (orientationFixApp == -2) {
            int oldRot = rot;
            // On a tablet the real rotation is ignored and ROTATION_90 is substituted, so
            // setMyRequestedOrientation always picks landscape.
            if (tabletSize) {
                oldRot = Surface.ROTATION_90;
            }
            setMyRequestedOrientation(oldRot);
        } else if (orientationFixApp == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.v("MONALISA", "1Configuration.ORIENTATION_landscape" + orientationFixApp);
        } else if (orientationFixApp == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.v("MONALISA", "1Configuration.SCREEN_ORIENTATION_PORTRAIT" + orientationFixApp);
        } else if (orientationFixApp == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            Log.v("MONALISA", "1Configuration.ORIENTATION_LANDSCAPE REV" + orientationFixApp);
        } else if (orientationFixApp == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            Log.v("MONALISA", "1Configuration.ORIENTATION_PORTRAIT REV" + orientationFixApp);
        } 
        if (orientationFixApp == -2) {
            int isOrientationLockedForAllApps = Settings.System.getInt(
                    getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (isOrientationLockedForAllApps == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
	}
	
	/**
	 * Maps ROTATION_0 to portrait, ROTATION_90 to landscape and ROTATION_180 to reverse portrait.
	 * Any other value, ROTATION_270 included, falls through to reverse landscape.
	 */
	private void setMyRequestedOrientation(int oldRot){
	       if (oldRot == Surface.ROTATION_0) {
	           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	           Log.v("MONALISA", "Configuration.SCREEN_ORIENTATION_PORTRAIT");
	       } else if (oldRot == Surface.ROTATION_90) {
	           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	           Log.v("MONALISA", "Configuration.SCREEN_ORIENTATION_LANDSCAPE");
	       } else if (oldRot == Surface.ROTATION_180) {
	           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	           Log.v("MONALISA", "Configuration.SCREEN_ORIENTATION_REVERSE_PORTRAIT");
	       } else {
	           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	           Log.v("MONALISA", "Configuration.SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
	        }
	    }
}
