/*
 * Opens the settings screen for one heating zone. It reads the zone id from the intent, looks up
 * the zone's name in the cached device info, puts that name in the toolbar title, and passes both
 * the id and the name to the zone preference fragment.
 */
package com.lanvitro.remote.activities.heating;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.preferences.heating.PreferenceHeatingSettingsZoneFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

public class HeatingSettingsZoneActivity extends BaseActivity {
    private static final String TAG = HeatingSettingsZoneActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heating_settings_zone);

        // A missing extra falls back to zone 0.
        int zoneId = getIntent().getIntExtra("zoneId", 0);

        // The cached device info is walked to the zone entry in one expression; only the final
        // zone lookup is checked for null below.
        HeatingDeviceInfo.Zone heatingDeviceInfoZone = SharedPreferenceHelper.getPref(HeatingSettingsZoneActivity.this, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class).getHeatingDeviceInfo().getZones().get(zoneId);
        // Stays null when the zone is not found. String concatenation then turns it into "null" in
        // the title, and the fragment receives null.
        String zoneName = null;
        if (heatingDeviceInfoZone != null) {
            zoneName = heatingDeviceInfoZone.getName();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(zoneName + " Zone");
        toolbar.setNavigationOnClickListener(view -> finish());

        // Unlike the general settings screen, this replaces the fragment on every onCreate,
        // including after recreation, with a new instance carrying zoneId and zoneName.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.preference_container, PreferenceHeatingSettingsZoneFragment.newInstance(zoneId, zoneName))
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("heating_zone_settings", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3029");
    }
}
