/*
 * Builds the top-level heating settings screen. At creation it adds one zone row for each active
 * zone in slots 1 to 3 of the saved status, and wires the device info row to open its own screen.
 * Zone rows are added only once, in onCreatePreferences, so a zone that becomes active later
 * appears only after the fragment is recreated.
 */
package com.lanvitro.remote.preferences.heating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.heating.HeatingDeviceInfoActivity;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.utils.SharedPreferenceHelper;

public class PreferenceHeatingSettingsFragment extends PreferenceFragmentCompat {

    private Context context;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_heating_settings);

        context = getContext();

        setupZones();
        setupDeviceInfo();
    }

    private void setupZones() {
        PreferenceCategory pref = findPreference("zones");

        if (pref != null) {

            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

            if (status != null) {
                HeatingStatus heatingStatus = status.getHeatingStatus();

                if (heatingStatus != null) {
                    // Zones are keyed 1 to 3. A missing key or an inactive zone is skipped, so
                    // with zones 1 and 3 active this adds two rows, for zones 1 and 3 in that
                    // order.
                    for (int i = 1; i <= 3; i++) {
                        HeatingStatus.Zone zone = heatingStatus.getZones().get(i);
                        boolean isActive = zone != null && zone.isActive();

                        if (isActive) {
                            pref.addPreference(new HeatingZonesPreference(context, i));
                        }
                    }
                }
            }
        }
    }

    private void setupDeviceInfo() {
        Preference pref = findPreference("deviceInfo");

        if (pref != null) {
            // Returning true consumes the click after starting the device info activity.
            pref.setOnPreferenceClickListener(preference -> {

                Intent deviceInfoIntent = new Intent(context, HeatingDeviceInfoActivity.class);
                startActivity(deviceInfoIntent);

                return true;
            });
        }
    }
}
