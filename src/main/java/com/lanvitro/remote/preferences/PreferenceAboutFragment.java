/*
 * Fills the about screen from an XML resource, then sets the version row to the version name and
 * release date on two lines and the build row to the version code; a row missing from the XML is
 * skipped.
 */
package com.lanvitro.remote.preferences;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.BuildConfig;
import com.lanvitro.remote.R;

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

            version.setSummary(BuildConfig.VERSION_NAME + "\n" + getString(R.string.app_release_date));
        }
    }

    private void setupBuildNumber() {

        Preference build = findPreference("build");
        if (build != null) {

            // The integer version code is turned into text for the summary.
            build.setSummary(String.valueOf(BuildConfig.VERSION_CODE));
        }
    }
}
