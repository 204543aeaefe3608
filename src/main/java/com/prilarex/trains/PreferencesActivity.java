package com.prilarex.trains;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its values live in the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
