/*
 * Turns every broadcast it receives into an ACTION_REFRESH_VIEW broadcast that reports the current
 * connection state from FullscreenWebViewActivity.checkConnection.
 */
package com.meldavik.monalisa_mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CheckConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("MONALISA", "ACTION = " + intent.getAction());

        // Only one extra is set, NET_ON or NET_OFF and always true, so a listener must test for
        // each key rather than read one boolean.
        if (FullscreenWebViewActivity.checkConnection(context)) {
            Intent refreshintent = new Intent("com.meldavik.monalisa.ACTION_REFRESH_VIEW");
            refreshintent.putExtra("NET_ON", true);
            context.sendBroadcast(refreshintent);
            Log.v("MONALISA", "Internet is on = updated");
        } else {
            Intent refreshintent = new Intent("com.meldavik.monalisa.ACTION_REFRESH_VIEW");
            refreshintent.putExtra("NET_OFF", true);
            context.sendBroadcast(refreshintent);
            Log.v("MONALISA", "Internet is off = updated");
        }
    }
}
