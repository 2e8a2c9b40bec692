package com.lanvitro.remote.preferences;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.R;

/**
 * Shows the version and build number on the about screen.
 */
public class PreferenceAboutFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_about);
        setupVersion();
        setupBuildNumber();
    }

    private void setupVersion() {

        Preference version = findPreference("version");
        if (version != null) {

            // The version text and the build number 887 are written here by hand and have to be
            // kept in step with each other.
            version.setSummary("2.0.15-beta-887\n" + getString(R.string.app_release_date));
        }
    }

    private void setupBuildNumber() {

        Preference version = findPreference("build");
        if (version != null) {

            version.setSummary(String.valueOf(887));
        }
    }
}
