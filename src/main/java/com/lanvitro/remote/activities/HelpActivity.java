/*
 * Shows the help screen, hosting a PreferenceHelpFragment under a toolbar whose navigation button
 * closes the activity. Before the fragment is added, onCreate turns the optional "deviceType"
 * extra into the static deviceType field so the fragment can read it. Each resume logs the screen
 * view.
 */
package com.lanvitro.remote.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.preferences.PreferenceHelpFragment;
import com.lanvitro.remote.utils.App;

/**
 * Help screen hosting PreferenceHelpFragment.
 */
public class HelpActivity extends BaseActivity {
    private static final String TAG = "HelpActivity";

    /**
     * The device whose menu opened help, read by PreferenceHelpFragment for the FAQ link. Null when
     * help was opened from elsewhere.
     */
    public static DeviceType deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        String type = getIntent().getStringExtra("deviceType");
        // valueOf needs the extra to match a DeviceType constant name exactly, or it throws
        // IllegalArgumentException. Because the field is static, the help screen opened last
        // decides its value.
        deviceType = type != null ? DeviceType.valueOf(type) : null;

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_container, new PreferenceHelpFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("help", TAG);
    }
}
