/*
 * Relaunches StartActivity after the device starts, but only when the "RESTART_APP" preference is
 * true. The standard boot-completed action, the quick-boot action and the reboot action strings
 * are all accepted, compared without regard to case. Any other action, or a missing or false
 * preference, does nothing.
 */
package com.meldavik.monalisa_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver{

    /**
     * Holds the context of the most recent broadcast; it is replaced at the start of every
     * onReceive.
     */
    Context savedContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        savedContext = context;
        final String action = intent.getAction();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(savedContext);

        Log.v("MONALISA","VCCSTUDIO ACTION =" + intent.getAction());
        Log.v("MONALISA","TURN ON SYSTEM ) ) " + prefs.getBoolean("RESTART_APP", false));

        if(prefs.getBoolean("RESTART_APP", false)) {
            if(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action) || "android.intent.action.QUICKBOOT_POWERON".equalsIgnoreCase(action) || "android.intent.action.REBOOT".equalsIgnoreCase(action)) {
                Log.v("MONALISA", "TURN ON SYSTEM");
                // start applications
                Intent i = new Intent(savedContext, StartActivity.class);
                // The launch is marked with REBOOTED set to true. A broadcast receiver's context
                // is not an activity, so NEW_TASK is required to start one from it.
                i.putExtra("REBOOTED", true);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_FROM_BACKGROUND);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                savedContext.startActivity(i);

            }
        }
    }
}
