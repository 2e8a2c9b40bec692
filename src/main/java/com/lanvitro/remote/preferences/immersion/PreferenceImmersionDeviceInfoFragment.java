/*
 * Fills the summaries of a device-info settings screen from data cached in shared preferences. The
 * serial number and firmware version come from the stored device info, which is read once in
 * onCreatePreferences. The last-updated time comes from the stored status. Each setup method looks
 * up its row by key and reads the cached field, so all of them must run after the XML is inflated
 * and the field is set.
 */
package com.lanvitro.remote.preferences.immersion;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.utils.SharedPreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreferenceImmersionDeviceInfoFragment extends PreferenceFragmentCompat {

    private Context context;
    /**
     * Null when the stored device info holds no immersion part; the serial and firmware rows then
     * keep whatever summary the XML gives them.
     */
    private ImmersionDeviceInfo immersionDeviceInfo;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, @Nullable String rootKey) {
        // Must come first, because findPreference in the setup methods returns null until this
        // resource is inflated.
        addPreferencesFromResource(R.xml.preferences_immersion_device_info);

        context = getContext();
        immersionDeviceInfo = SharedPreferenceHelper
                .getPref(getActivity(), "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class)
                .getImmersionDeviceInfo();
        setupSerialNumber();
        setupFirmwareVersion();
        setupDataLastUpdated();
    }

    private void setupSerialNumber(){
        Preference preference = findPreference("serialNumber");
        if (preference != null) {
            if (immersionDeviceInfo != null) {
                preference.setSummary(immersionDeviceInfo.getSerialNumber());
            }
        }
    }

    private void setupFirmwareVersion(){
        Preference preference = findPreference("firmwareVersion");
        if (preference != null && immersionDeviceInfo != null) {
            preference.setSummary(immersionDeviceInfo.getFirmwareVersion());
        }
    }

    private void setupDataLastUpdated() {
        Preference preference = findPreference("dataLastUpdated");
        if (preference != null) {
            ImmersionStatus immersionStatus = SharedPreferenceHelper
                    .getPref(context, "com.lanvitro.remote.STATUS", Status.class)
                    .getImmersionStatus();
            // A missing status or a missing update time shows "-" instead of a time.
            if (immersionStatus != null && immersionStatus.getUpdatedAt() != null) {
                Date date = immersionStatus.getUpdatedAt();
                String datePart = "";
                // The date part is added only when the update was not today. For example, an
                // update today at 14:05 shows "14:05" or "2:05 PM"; an update on March 3 shows
                // "March 3, 14:05" under an English locale.
                if (!DateUtils.isToday(date.getTime())) {
                    datePart = new SimpleDateFormat("MMMM d, ", Locale.getDefault()).format(date);
                }
                // Follows the device's 24-hour clock setting, not the locale alone.
                if (DateFormat.is24HourFormat(context)) {
                    preference.setSummary(datePart + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
                } else {
                    preference.setSummary(datePart + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date));
                }
            } else {
                preference.setSummary("-");
            }
        }
    }

}
