/*
 * Settings screen that hosts SettingsFragment, reapplies the screen orientation on resume, and on
 * back starts MainActivity again, passing the startFrag value it received and the current
 * rotation.
 */
package com.meldavik.monalisa_mobile;

import android.content.Intent;
import android.os.Bundle;

public class SettingsActivity extends BaseActivity {
    private int rot;
    private int startFrag = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        // Defaults to 0 when the caller sent no startFrag; the value is only used when returning
        // to MainActivity.
        startFrag = getIntent().getIntExtra("startFrag", 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        rot = getWindowManager().getDefaultDisplay().getRotation();
        setOrientation(this, rot);
    }

    @Override
    public void onBackPressed() {
        rot = getWindowManager().getDefaultDisplay().getRotation();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("startFrag", startFrag);
        intent.putExtra("rotation", rot);
        getApplicationContext().startActivity(intent);
    }
}
