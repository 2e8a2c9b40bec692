/*
 * Shows one heating zone as a settings row, drawn from the status and device info saved through
 * SharedPreferenceHelper. Each bind looks up the row's views, sets a tap that opens the zone
 * settings screen for this zone, and then fills in the mode icon and text, the zone name and the
 * battery icon. Once the row is attached to a preference hierarchy, it listens to that hierarchy's
 * shared preferences and redraws itself when the status key changes. The view fields stay null
 * until the first bind, and updateZone must not run before then.
 */
package com.lanvitro.remote.preferences.heating;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.heating.HeatingSettingsZoneActivity;
import com.lanvitro.remote.classes.BatteryLevel;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.utils.SharedPreferenceHelper;

public class HeatingZonesPreference extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context context;
    /**
     * Key into the zone maps of both the saved status and the saved device info, and the "zoneId"
     * extra handed to the zone settings screen.
     */
    private final int zoneId;

    /**
     * Filled in onBindViewHolder and null before it, which is why the change listener checks
     * zoneContainer before redrawing.
     */
    private ConstraintLayout zoneContainer;
    private ImageView zoneIcon;
    private TextView zoneLabel;
    private TextView zoneDesc;
    private ImageView zoneBattery;

    /**
     * The layout set here must contain every id that onBindViewHolder looks up, or the casts and
     * later setters fail.
     */
    public HeatingZonesPreference(Context context, int zoneId) {
        super(context);
        setLayoutResource(R.layout.preference_zone);
        this.context = context;
        this.zoneId = zoneId;
    }

    /**
     * The list can bind this preference to a different recycled holder each time, so the views are
     * looked up again on every bind, and initZone redraws them rather than trusting earlier state.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        zoneContainer = (ConstraintLayout) holder.findViewById(R.id.zone_container);
        zoneIcon = (ImageView) holder.findViewById(R.id.zone_icon);
        zoneLabel = (TextView) holder.findViewById(R.id.zone_label);
        zoneDesc = (TextView) holder.findViewById(R.id.zone_desc);
        zoneBattery = (ImageView) holder.findViewById(R.id.zone_battery);

        initZone();
    }

    private void initZone() {

        // The listener goes on the row's container view, not on the preference. Each bind replaces
        // it, so only one is ever active per view.
        zoneContainer.setOnClickListener(v -> {
            context.startActivity( new Intent(context, HeatingSettingsZoneActivity.class)
                    .putExtra("zoneId", zoneId));
        });

        updateZone();
    }

    /**
     * If no status is saved, or it has no entry for zoneId, the method returns without touching
     * the views, and whatever they last showed stays on screen.
     */
    private void updateZone() {

        Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        if (status != null) {
            HeatingStatus.Zone zone = status.getHeatingStatus().getZones().get(zoneId);

            if (zone != null) {
                Mode mode = zone.getMode();

                // A mode other than these three leaves the icon and description as they were.
                if (mode == Mode.scheduleOn) {
                    zoneIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_schedule_on));
                    zoneDesc.setText(context.getString(R.string.mode_schedule_on));
                } else if (mode == Mode.scheduleOff) {
                    zoneIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_schedule_off));
                    zoneDesc.setText(context.getString(R.string.mode_schedule_off));
                } else if (mode == Mode.alwaysOn) {
                    zoneIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_always_on));
                    zoneDesc.setText(context.getString(R.string.mode_always_on));
                }

                // Until device info is saved, the row keeps its label and battery as they are.
                DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
                // A missing device info or a missing zone entry both end up as null here, and the
                // next check then skips the name and battery.
                HeatingDeviceInfo.Zone zoneInfo = deviceInfo != null ? deviceInfo.getHeatingDeviceInfo().getZones().get(zoneId) : null;

                if (zoneInfo != null) {
                    zoneLabel.setText(zoneInfo.getName());
                    if (zoneInfo.getBatteryLevel() != null) {
                        BatteryLevel batteryLevel = zoneInfo.getBatteryLevel();
                        // Any level other than high, medium or low, including values added to the
                        // enum later, shows the empty battery icon.
                        if (batteryLevel == BatteryLevel.high) {
                            zoneBattery.setImageResource(R.drawable.ic_battery_full);
                        } else if (batteryLevel == BatteryLevel.medium) {
                            zoneBattery.setImageResource(R.drawable.ic_battery_mid);
                        } else if (batteryLevel == BatteryLevel.low) {
                            zoneBattery.setImageResource(R.drawable.ic_battery_low);
                        } else {
                            zoneBattery.setImageResource(R.drawable.ic_battery_empty);
                        }
                        zoneBattery.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the icon's space, so the row's layout
                        // does not shift when a zone has no battery reading.
                        zoneBattery.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // getSharedPreferences gives null when the preference manager has no shared preferences
        // behind it, for example when a data store is set. In that case no listener is registered
        // and the row only updates on rebind.
        if (getSharedPreferences() != null) {
            getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Only the status key triggers a redraw; a device info change such as a renamed zone shows up
     * on the next bind. Before the first bind there are no views to redraw, and the bind draws the
     * new status.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("com.lanvitro.remote.STATUS".equals(key) && zoneContainer != null) {
            updateZone();
        }
    }
}
