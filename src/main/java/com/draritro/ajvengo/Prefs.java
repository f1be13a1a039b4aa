/*
 * Activity whose whole content is SettingsFragment, placed into the window's content container in
 * onCreate.
 */
package com.draritro.ajvengo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen: shows SettingsFragment.
 */
public class Prefs extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
