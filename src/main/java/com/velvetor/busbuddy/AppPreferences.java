/*
 * Fills the activity with the preference screen inflated from the XML resource as soon as the
 * activity is created.
 */
package com.velvetor.busbuddy;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings kept in R.xml.preferences.
 */
public class AppPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
