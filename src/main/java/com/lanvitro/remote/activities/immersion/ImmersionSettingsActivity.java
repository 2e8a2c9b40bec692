/*
 * Hosts the immersion preference screen: onCreate sets up a toolbar whose back arrow finishes the
 * activity and places the preference fragment in its container, and onResume records a screen
 * view.
 */
package com.lanvitro.remote.activities.immersion;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.preferences.immersion.PreferenceImmersionSettingsFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.Utils;

public class ImmersionSettingsActivity extends BaseActivity {
    private static final String TAG = "ImmersionSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersion_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        // The transaction uses replace rather than add, so the container holds one preference
        // fragment each time onCreate runs.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_container, new PreferenceImmersionSettingsFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App app = (App) getApplication();
        app.logScreen("immersion_settings",TAG);
        Utils.log(this, Log.DEBUG, TAG, "3041");
    }
}
