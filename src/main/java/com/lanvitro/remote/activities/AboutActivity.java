/*
 * Shows the about screen: onCreate inflates the layout, makes the toolbar the action bar with its
 * navigation button closing the activity, and puts a PreferenceAboutFragment into the preference
 * container. Each resume logs the screen view through App.
 */
package com.lanvitro.remote.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.preferences.PreferenceAboutFragment;
import com.lanvitro.remote.utils.App;

/**
 * About screen hosting PreferenceAboutFragment (version and build).
 */
public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // replace swaps out any fragment already in the container, so the container holds one
        // about fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_container, new PreferenceAboutFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("about", TAG);
    }
}
