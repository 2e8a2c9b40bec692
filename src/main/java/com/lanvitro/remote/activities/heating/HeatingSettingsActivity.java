/*
 * Shows the heating settings preference fragment under a toolbar whose navigation button closes
 * the activity, and logs the screen view on every resume.
 */
package com.lanvitro.remote.activities.heating;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.preferences.heating.PreferenceHeatingSettingsFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.Utils;

public class HeatingSettingsActivity extends BaseActivity {
    private static final String TAG = HeatingSettingsActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so no second instance is stacked on it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.preference_container, new PreferenceHeatingSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("heating_settings", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3027");
    }
}
