package com.ixneza;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Lets the user pick the colour profile (pref_color_profile) that every screen reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
