/*
 * Shows the app settings screen under a toolbar whose navigation button closes it, but only to a
 * logged-in user. On each resume it logs the screen, then checks the default preferences for an
 * active user id. If the id is there, it puts the settings fragment in the container; if not, it
 * shows a short message, opens the login screen and finishes this activity with every activity
 * below it in the task.
 */
package com.lanvitro.remote.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.preferences.PreferenceAppSettingsFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.Utils;

public class AppSettingsActivity extends BaseActivity {
    private static final String TAG = "AppSettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((App) getApplication()).logScreen("app_settings", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3010");

        // Checked on each resume rather than once in onCreate, so a logout made while this screen
        // was in the background is caught when it returns; replace keeps a single settings
        // fragment however often this runs.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("com.lanvitro.remote.ACTIVE_USER_ID")) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.preference_container, new PreferenceAppSettingsFragment())
                    .commit();
        }
        else {
            Toast.makeText(this, "Login required to access app settings", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finishAffinity();
        }
    }
}
