/*
 * Settings screen for one heating zone: it shows the zone's mode with a link to the mode screen,
 * and its current and target temperatures with a picker to change the target. newInstance packs
 * the zone id and name into the arguments, and onCreatePreferences reads them back. setupMode then
 * loads the zone from saved status into the zone field, which setupSetTemperature reads, so the
 * two must run in that order. A new target is sent to the service, and only on success is it
 * written into the saved status and the summary. onResume runs setupMode again, so a mode changed
 * on the mode screen shows on return.
 */
package com.lanvitro.remote.preferences.heating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.ModeActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.ThermostatType;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.Constants;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PreferenceHeatingSettingsZoneFragment extends PreferenceFragmentCompat {

    private final static String TAG = "PreferenceHeatingSettingsZoneFragment";

    private Context context;
    /**
     * Left at 0 when the fragment has no arguments; real zones are keyed 1 to 3.
     */
    private int zoneId;
    private String zoneName;
    /**
     * Snapshot of the zone from saved status, refreshed by each setupMode call.
     * setupSetTemperature reads its temperatures once.
     */
    private HeatingStatus.Zone zone;
    /**
     * Current reading from the zone. thermostat below holds the target, and -1 there means the
     * zone has no thermostat.
     */
    private int temperature;
    /**
     * Replaced each time the dialog opens, and read again when the request is sent and when its
     * response arrives.
     */
    private NumberPicker numberPicker;
    private Preference setTemperature;
    private int thermostat;

    /**
     * Passing the values as arguments rather than through a constructor lets them survive fragment
     * recreation, because the framework restores a fragment's arguments.
     */
    public static PreferenceHeatingSettingsZoneFragment newInstance(int zoneId, String zoneName) {

        PreferenceHeatingSettingsZoneFragment f = new PreferenceHeatingSettingsZoneFragment();

        Bundle args = new Bundle();
        args.putInt("zoneId", zoneId);
        args.putString("zoneName", zoneName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_heating_settings_zone);

        context = getContext();

        if (getArguments() != null) {
            zoneId = getArguments().getInt("zoneId");
            zoneName = getArguments().getString("zoneName");
        }

        setupMode();
        setupSetTemperature();
    }

    private void setupMode() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        zone = status.getHeatingStatus().getZones().get(zoneId);

        Preference pref = findPreference("mode");

        // Any mode other than the two schedule modes is shown as always on. HeatingZonesPreference
        // instead leaves its row unchanged for unknown modes.
        if (pref != null && zone != null) {
            if (zone.getMode() == Mode.scheduleOn) {
                pref.setSummary(getString(R.string.mode_schedule_on));
                pref.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_schedule_on));
            } else if (zone.getMode() == Mode.scheduleOff) {
                pref.setSummary(getString(R.string.mode_schedule_off));
                pref.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_schedule_off));
            } else {
                pref.setSummary(getString(R.string.mode_always_on));
                pref.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_always_on));
            }

            // Sends the device type by enum name, along with the zone id and name, so the mode
            // screen knows which heating zone to change.
            pref.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(context, ModeActivity.class)
                        .putExtra("deviceType", DeviceType.heating.name())
                        .putExtra("zoneId", zoneId)
                        .putExtra("zoneName", zoneName);
                startActivity(intent);
                return true;
            });
        }
    }

    private void setupSetTemperature() {
        setTemperature = findPreference("setTemperature");

        if (setTemperature != null && zone != null) {
            temperature = zone.getTemperature();
            thermostat = zone.getThermostat();

            // With a thermostat, a tap opens the picker. Without one (-1), the summary explains
            // this and a tap shows an alert instead.
            if (thermostat != -1) {
                setTemperature.setEnabled(true);
                setTemperature.setOnPreferenceClickListener(preference -> {
                    showSetTemperatureDialog();
                    return true;
                });
                updateSetTemperatureSummary();
            } else {
                setTemperature.setSummary(getString(R.string.temp_no_thermostat));
                setTemperature.setOnPreferenceClickListener(preference -> {
                    Utils.showAlert(context, getString(R.string.alert_title), getString(R.string.temp_no_thermostat_full), getString(R.string.btn_ok), null, null, null, true);
                    return true;
                });
            }
        }
    }

    private void updateSetTemperatureSummary() {
        // Two lines built from the degree_value string resource, showing the current reading first
        // and the target second.
        setTemperature.setSummary("Current temp: " + context.getString(R.string.degree_value, temperature) + "\nTarget temp: " + context.getString(R.string.degree_value, thermostat));
    }

    private void showSetTemperatureDialog() {
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        // With no saved device entry for this zone, no dialog is shown and the tap does nothing.
        HeatingDeviceInfo.Zone zoneInfo = deviceInfo.getHeatingDeviceInfo().getZones().get(zoneId);

        if (zoneInfo != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getLayoutInflater().inflate(R.layout.dialog_set_temperature, getListView(), false);
            builder.setView(v);

            int maxTemp = Constants.HEATING_MAX_REGULAR_TEMP;
            int minTemp = Constants.HEATING_MIN_REGULAR_TEMP;

            // A hot water cylinder on zone 3 uses a higher temperature range
            if (zoneId == 3) {
                if (zoneInfo.getThermostatType() == ThermostatType.cylinder) {
                    maxTemp = Constants.HEATING_MAX_CYLINDER_TEMP;
                    minTemp = Constants.HEATING_MIN_CYLINDER_TEMP;
                }
            }

            // The picker's bounds come from the regular or cylinder constants above, and its start
            // value is the current target. With wrapping off, scrolling stops at either end
            // instead of jumping from max back to min.
            numberPicker = v.findViewById(R.id.number_picker);
            numberPicker.setMaxValue(maxTemp);
            numberPicker.setMinValue(minTemp);
            numberPicker.setValue(thermostat);
            numberPicker.setWrapSelectorWheel(false);

            TextView desc = v.findViewById(R.id.description);
            desc.setText(getString(R.string.temp_desc_heating, zoneName, temperature));

            builder.setPositiveButton(R.string.btn_apply, (dialogInterface, i) -> {
                // A request is sent only when the pick differs from the target: with a target of
                // 21 left at 21, nothing is sent. The log line records both values either way.
                if (numberPicker.getValue() != thermostat) {
                    updateTemperature();
                }
                Utils.log(context, Log.DEBUG, TAG, "1513/" + thermostat + " - " + numberPicker.getValue());
            });
            builder.setNegativeButton(R.string.btn_cancel, null);
            builder.show();
        }
    }

    /**
     * Reloads status from storage, so the success path writes into the latest saved copy rather
     * than the snapshot from setupMode. The options map carries the zone id for the service.
     */
    private void updateTemperature() {
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);

        HashMap<String, Integer> options = new HashMap<>();
        options.put("zoneId", zoneId);

        Utils.log(context, Log.DEBUG, TAG, "2025/c/" + DeviceType.heating.name());

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
        RetrofitService service = retrofit.create(RetrofitService.class);

        service.updateTemperature(Utils.getToken(context), DeviceType.heating.toString(), numberPicker.getValue(), options).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2025/r/" + response.code());
                if (response.isSuccessful()) {
                    // The target field and the saved status change only after a successful
                    // response, so a failed request leaves the summary showing the old target.
                    if (zone != null) {
                        thermostat = numberPicker.getValue();
                        zone.setThermostat(thermostat);
                        status.getHeatingStatus().getZones().put(zoneId, zone);
                        SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                        updateSetTemperatureSummary();
                    }
                } else {
                    // 401 marks the token expired, 500 shows the server's error, and every other
                    // error code, like a transport failure, falls back to
                    // ServiceUpdate.getServiceUpdate for heating.
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2025/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.heating);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws only the mode row. The temperature row keeps the values read in
        // onCreatePreferences until its own update succeeds.
        setupMode();
    }
}
