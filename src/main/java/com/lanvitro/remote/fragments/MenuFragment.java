/*
 * Builds the menu of an immersion or heating device screen, whose mode, temperature, history, help
 * and settings entries open other screens. newInstance stores the device type as its name,
 * onCreate turns it back into the enum, and onCreateView finds the views and runs the setup
 * methods once. onResume calls updateUI, which reloads the stored STATUS and refreshes the mode
 * icon and the temperature text each time the fragment comes back. The host context must be
 * HeatingActivity for heating and ImmersionActivity for immersion, because the code casts to those
 * types to read zone data and to open the temperature dialog.
 */
package com.lanvitro.remote.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.HelpActivity;
import com.lanvitro.remote.activities.ModeActivity;
import com.lanvitro.remote.activities.heating.HeatingActivity;
import com.lanvitro.remote.activities.heating.HeatingHistoryActivity;
import com.lanvitro.remote.activities.heating.HeatingSettingsActivity;
import com.lanvitro.remote.activities.immersion.ImmersionActivity;
import com.lanvitro.remote.activities.immersion.ImmersionHistoryActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSettingsActivity;
import com.lanvitro.remote.classes.AppFeatures;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

public class MenuFragment extends Fragment {
    /**
     * Stays null if no arguments were set. The menu then takes the heating paths, since every
     * check compares it against one enum constant.
     */
    private DeviceType deviceType;
    /**
     * Only set for heating. It is copied from the host activity when the view is built.
     */
    private int zoneId;
    private ConstraintLayout menuMode;
    private ConstraintLayout menuTemperature;
    private ConstraintLayout menuHistory;
    private ConstraintLayout menuHelp;
    private ConstraintLayout menuSettings;
    private ImageView menuModeIcon;
    private TextView menuTemperatureDesc;
    private TextView menuSettingsLabel;
    /**
     * Captured in onCreateView and used by every listener, so the listeners need the view to have
     * been created first.
     */
    private Context context;

    public MenuFragment() {
    }

    /**
     * Passes the type as its name string, and onCreate turns it back with DeviceType.valueOf.
     */
    public static MenuFragment newInstance(DeviceType deviceType) {
        Bundle args = new Bundle();
        args.putString("deviceType", deviceType.name());

        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            deviceType = DeviceType.valueOf(getArguments().getString("deviceType"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
        // Captured before the setup calls below, because they and their listeners read context.
        context = getContext();

        menuMode = v.findViewById(R.id.menu_mode);
        menuModeIcon = v.findViewById(R.id.menu_mode_icon);

        menuTemperature = v.findViewById(R.id.menu_temperature);
        menuTemperatureDesc = v.findViewById(R.id.menu_temperature_desc);
        menuHistory = v.findViewById(R.id.menu_history);
        menuHelp = v.findViewById(R.id.menu_help);
        menuSettings = v.findViewById(R.id.menu_settings);
        menuSettingsLabel = v.findViewById(R.id.menu_settings_label);

        if (deviceType == DeviceType.heating) {
            // Copied once here. The mode entry uses this copy, while the history entry reads
            // zoneId from the activity again at each tap.
            zoneId = ((HeatingActivity) context).zoneId;
        }

        // Each setup only sets listeners, labels or visibility. Status-based content comes from
        // updateUI in onResume, which runs after this view exists.
        setupMode();
        setupTemperature();
        setupHistory();
        setupHelp();
        setupSettings();

        return v;
    }

    //
    // Mode/schedule
    //
    private void setupMode() {
        // Heating adds the cached zoneId and the zone name read from the activity at tap time.
        // Immersion sends only the device type.
        menuMode.setOnClickListener(view -> startActivity(deviceType == DeviceType.immersion ?
                new Intent(context, ModeActivity.class).putExtra("deviceType", DeviceType.immersion.name()) :
                new Intent(context, ModeActivity.class).putExtra("deviceType", DeviceType.heating.name())
                        .putExtra("zoneId", zoneId)
                        .putExtra("zoneName", ((HeatingActivity) context).zoneName)));
    }

    /**
     * Picks the icon from the stored status's mode. Modes other than scheduleOn, scheduleOff and
     * alwaysOn leave the current icon in place.
     */
    private void updateMode() {
        // As in updateTemperature, the icon stays as it is while no status, or no immersion part of
        // it, is stored.
        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);
        if (status == null) {
            return;
        }

        if (deviceType == DeviceType.immersion) {
            ImmersionStatus immersionStatus = status.getImmersionStatus();

            if (immersionStatus == null) {
                return;
            }

            if (immersionStatus.getMode() == Mode.scheduleOn) {
                menuModeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mode_schedule_on));

            } else if (immersionStatus.getMode() == Mode.scheduleOff) {
                menuModeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mode_schedule_off));

            } else if (immersionStatus.getMode() == Mode.alwaysOn) {
                menuModeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mode_always_on));
            }

        } else {
            // The zone is looked up by the cached zoneId. A missing zone leaves the icon
            // unchanged.
            HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);
            if (zone != null) {
                if (zone.getMode() == Mode.scheduleOn) {
                    menuModeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mode_schedule_on));

                } else if (zone.getMode() == Mode.scheduleOff) {
                    menuModeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mode_schedule_off));

                } else if (zone.getMode() == Mode.alwaysOn) {
                    menuModeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mode_always_on));
                }
            }
        }
    }

    //
    // Temperature
    //
    private void setupTemperature() {
        // Reads once, when the view is built, so feature changes show only when the view is
        // created again.
        AppFeatures appFeatures = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.APP_FEATURES", AppFeatures.class);

        // Only the immersion entry depends on a feature; the heating entry always shows, and a
        // zone without a thermostat says so when tapped.
        if (appFeatures != null && deviceType == DeviceType.immersion) {
            // immersion temperature
            if (appFeatures.getImmersionAppFeatures() != null && appFeatures.getImmersionAppFeatures().isSetTemperature()) {
                // Visibility changes only for immersion with features stored. In every other case
                // the entry keeps the visibility set in the layout.
                menuTemperature.setVisibility(View.VISIBLE);
            } else {
                menuTemperature.setVisibility(View.GONE);
            }
        }
    }

    private void updateTemperature() {
        // A hidden entry gets no text and no click listener, so the visibility set in
        // setupTemperature also decides whether status is read here.
        if (menuTemperature.getVisibility() == View.VISIBLE) {
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

            if (status != null) {
                if (deviceType == DeviceType.immersion) {
                    ImmersionStatus immersionStatus = status.getImmersionStatus();

                    if (immersionStatus != null) {
                        menuTemperatureDesc.setText(
                                getString(R.string.degree_value_target_full, immersionStatus.getThermostat()));

                        // The listener is set here, not in setup, so tapping does nothing until a
                        // status with immersion data has been loaded.
                        menuTemperature.setOnClickListener(view -> ((ImmersionActivity) context).showSetTemperatureDialog());
                    }

                } else {
                    HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);

                    // A thermostat of -1 is handled the same as a missing zone: the no-thermostat
                    // text and alert replace the dialog. For example, a zone whose getThermostat()
                    // returns -1 shows temp_no_thermostat and, when tapped, an alert with one OK
                    // button.
                    if (zone != null && zone.getThermostat() != -1) {
                        menuTemperatureDesc.setText(
                                getString(R.string.degree_value_target_full, zone.getThermostat()));

                        menuTemperature.setOnClickListener(view -> ((HeatingActivity) context).showSetTemperatureDialog());

                    } else {
                        menuTemperatureDesc.setText(getString(R.string.temp_no_thermostat));

                        menuTemperature.setOnClickListener(view -> Utils.showAlert(context, getString(R.string.alert_title),
                                getString(R.string.temp_no_thermostat_full), getString(R.string.btn_ok), null, null, null, true));
                    }
                }
            }
        }
    }

    //
    // History
    //
    private void setupHistory() {
        // Unlike the mode entry, this reads zoneId and zoneName from the host activity at each
        // tap.
        menuHistory.setOnClickListener(view -> startActivity(deviceType == DeviceType.immersion ?
                new Intent(context, ImmersionHistoryActivity.class) :
                new Intent(context, HeatingHistoryActivity.class)
                        .putExtra("zoneId", ((HeatingActivity) context).zoneId)
                        .putExtra("zoneName", ((HeatingActivity) context).zoneName)));
    }

    //
    // Help
    //
    private void setupHelp() {
        menuHelp.setOnClickListener(view -> {
            Intent intent = new Intent(context, HelpActivity.class);
            // Passes the device type by name, the same way newInstance stores it.
            intent.putExtra("deviceType", deviceType.name());
            startActivity(intent);
        });
    }

    //
    // Settings
    //
    private void setupSettings() {
        // Settings screens get no extras, not even the zone for heating.
        menuSettings.setOnClickListener(view -> startActivity(deviceType == DeviceType.immersion ?
                new Intent(context, ImmersionSettingsActivity.class) :
                new Intent(context, HeatingSettingsActivity.class)));

        if (deviceType == DeviceType.immersion) {
            menuSettingsLabel.setText(getString(R.string.menu_immersion_settings));
        } else {
            menuSettingsLabel.setText(getString(R.string.menu_heating_settings));
        }
    }

    //
    // Update UI
    //
    public void updateUI() {
        // Mode first, then temperature. Each reads the stored status on its own.
        updateMode();
        updateTemperature();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so changes made on screens opened from this menu show up when the
        // user comes back.
        updateUI();
    }
}
