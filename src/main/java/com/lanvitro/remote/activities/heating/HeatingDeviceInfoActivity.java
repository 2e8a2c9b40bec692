/*
 * Shows heating device information by hosting PreferenceHeatingDeviceInfoFragment in
 * preference_container, below a toolbar whose navigation button finishes the activity. Each resume
 * logs the screen visit.
 */
package com.lanvitro.remote.activities.heating;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.preferences.heating.PreferenceHeatingDeviceInfoFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.Utils;

public class HeatingDeviceInfoActivity extends BaseActivity {

    private static final String TAG = HeatingDeviceInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_device_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Runs on every onCreate, including recreation. replace removes any fragment already
        // restored into the container, so fragments do not stack.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_container, new PreferenceHeatingDeviceInfoFragment())
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("heating_info", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3022");
    }
}
