/*
 * Builds the app settings screen from an XML resource and wires each row to the screen it opens,
 * hiding or labelling rows from device, user and theme data cached in shared preferences. The
 * setup methods run in a fixed order: setupManageDevices loads the deviceInfo field that
 * setupDeviceSettings then reads, and setupHoliday loads it again. While the fragment is resumed
 * it listens for shared preference changes and refreshes the holiday row when the cached status
 * changes; it stops listening on pause and on stop.
 */
package com.lanvitro.remote.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.AboutActivity;
import com.lanvitro.remote.activities.HelpActivity;
import com.lanvitro.remote.activities.devices.DevicesManageActivity;
import com.lanvitro.remote.activities.heating.HeatingSettingsActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSettingsActivity;
import com.lanvitro.remote.activities.users.AccountsActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.users.Users;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.ThemeHelper;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;

public class PreferenceAppSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = PreferenceAppSettingsFragment.class.getSimpleName();

    /**
     * Taken from getContext in onCreatePreferences; prefs is only set when this is non-null.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * Cached device info shared by the setup methods and read again by the heating click listener
     * when the row is clicked.
     */
    private DeviceInfo deviceInfo;
    /**
     * Kept so the preference listener can refresh it; null when the layout has no holiday row.
     */
    private HolidayPreference holiday;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_app_settings);

        context = getContext();
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        setupManageDevices();
        setupDeviceSettings();
        setupHoliday();
        setupAccounts();
        setupChooseTheme();
        setupHelp();
        setupAbout();
    }

    /**
     * Hides the row when no device is cached; otherwise shows a plural count of cached devices (1
     * or 2) and opens the device management screen on click.
     */
    private void setupManageDevices() {
        Preference manageDevices = findPreference("manageDevices");

        if (manageDevices != null) {
            deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);

            if (deviceInfo == null || (deviceInfo.getHeatingDeviceInfo() == null && deviceInfo.getImmersionDeviceInfo() == null)) {
                manageDevices.setVisible(false);

            } else {
                int deviceCount = 0;

                if (deviceInfo.getHeatingDeviceInfo() != null) {
                    deviceCount++;
                }

                if (deviceInfo.getImmersionDeviceInfo() != null) {
                    deviceCount++;
                }

                manageDevices.setSummary(getResources().getQuantityString(R.plurals.device_count, deviceCount, deviceCount));
                manageDevices.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(context, DevicesManageActivity.class));
                    return true;
                });
            }
        }
    }

    private void setupDeviceSettings() {

        // deviceInfo is set only when setupManageDevices found its row, so this method must run
        // after it; with nothing cached, both settings rows keep their XML visibility.
        if (deviceInfo != null) {
            if (deviceInfo.getHeatingDeviceInfo() != null) {

                Preference heatingSettings = findPreference("heatingSettings");
                if (heatingSettings != null) {
                    heatingSettings.setVisible(true);
                    // The listener reads the deviceInfo field when clicked, so it sees the object
                    // last loaded by setupHoliday rather than the one checked here.
                    heatingSettings.setOnPreferenceClickListener(preference -> {

                        // If heating subscription is expired or disabled show popup.
                        if (deviceInfo.getHeatingDeviceInfo().getSubscriptionStatus() == HeatingDeviceInfo.SubscriptionStatus.expired
                                || deviceInfo.getHeatingDeviceInfo().getSubscriptionStatus() == HeatingDeviceInfo.SubscriptionStatus.disabled) {

                            // Without a cached status or error list, no alert is shown.
                            // Every subscription error gets its own alert, and the settings screen
                            // is not opened.
                            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

                            // A missing status or error list becomes an empty list, so the loop
                            // runs zero times and no alert appears.
                            ArrayList<ServiceError> serviceErrors = status != null && status.getServiceErrors() != null
                                    ? status.getServiceErrors() : new ArrayList<>();
                            for (int i = 0; i < serviceErrors.size(); i++) {

                                ServiceError error = serviceErrors.get(i);
                                // Only subscription errors are shown: with a link title and link,
                                // the button opens the link; with a link title but no link, the
                                // button just closes; with no link title, a plain OK button is
                                // used.
                                if (error.getType() == ServiceError.Type.subscription) {
                                    if (error.getTitleUrl() != null) {

                                        if (error.getUrl() != null) {

                                            DialogInterface.OnClickListener clickListener = (dialog, which) ->
                                                    Utils.openIntent(context, error.getUrl(), null);

                                            Utils.showAlert(context, error.getTitle(), error.getMessage(), error.getTitleUrl(),
                                                    clickListener, error.getTitleDismiss(), null, true);

                                        } else {

                                            Utils.showAlert(context, error.getTitle(), error.getMessage(), error.getTitleUrl(),
                                                    null, error.getTitleDismiss(), null, true);
                                        }

                                    } else {

                                        Utils.showAlert(context, error.getTitle(), error.getMessage(), getString(R.string.btn_ok),
                                                null, null, null, true);
                                    }
                                }
                            }
                            // Returning here keeps the heating settings screen closed while the
                            // subscription is expired or disabled.
                            return true;
                        }

                        startActivity(new Intent(context, HeatingSettingsActivity.class));
                        return true;
                    });
                }
            }

            // The immersion row has no subscription check and opens its settings screen on every
            // click.
            if (deviceInfo.getImmersionDeviceInfo() != null) {
                Preference immersionSettings = findPreference("immersionSettings");
                if (immersionSettings != null) {
                    immersionSettings.setVisible(true);
                    immersionSettings.setOnPreferenceClickListener(preference -> {
                        startActivity(new Intent(context, ImmersionSettingsActivity.class));
                        return true;
                    });
                }
            }
        }
    }

    /**
     * Stores the row in the holiday field and hides it when no device is cached; device info is
     * read again here, replacing the value from setupManageDevices.
     */
    private void setupHoliday() {

        holiday = findPreference("holiday");

        if (holiday != null) {
            deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);

            if (deviceInfo == null || (deviceInfo.getHeatingDeviceInfo() == null && deviceInfo.getImmersionDeviceInfo() == null)) {
                holiday.setVisible(false);
            }
        }
    }

    private void setupAccounts() {

        Preference accounts = findPreference("accounts");
        if (accounts != null) {
            Users users = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.USERS", Users.class);

            // Without cached users the row keeps its XML summary and gets no click listener.
            if (users != null) {

                accounts.setSummary(getResources().getQuantityString(R.plurals.accounts_count, users.size(), users.size()));
                accounts.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(context, AccountsActivity.class));
                    return true;
                });
            }
        }
    }

    private void setupChooseTheme() {
        ListPreference chooseTheme = findPreference("chooseTheme");

        if (chooseTheme != null) {

            // The list starts at the stored theme, or "default" when none is stored.
            chooseTheme.setValue(prefs.getString("com.lanvitro.remote.THEME", "default"));
            chooseTheme.setOnPreferenceChangeListener((preference, newValue) -> {

                String theme = (String) newValue;

                // The choice is saved under the app's own theme key and applied at once; returning
                // true lets the list preference accept the new value.
                prefs.edit().putString("com.lanvitro.remote.THEME", theme).apply();
                ThemeHelper.applyTheme(theme);

                Utils.log(context, Log.DEBUG, TAG, "1125/" + theme);

                return true;
            });
        }
    }

    private void setupHelp() {

        Preference help = findPreference("help");
        if (help != null) {
            help.setOnPreferenceClickListener(preference -> {

                startActivity(new Intent(context, HelpActivity.class));
                return true;
            });
        }
    }

    private void setupAbout() {
        Preference about = findPreference("about");
        if (about != null) {
            about.setOnPreferenceClickListener(preference -> {

                startActivity(new Intent(context, AboutActivity.class));
                return true;
            });
        }
    }

    /**
     * Only a change to the cached status key refreshes the holiday row; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Refresh the holiday preference, if present, when the status changes.
        if (holiday != null) {

            if ("com.lanvitro.remote.STATUS".equals(key)) {
                holiday.initHoliday();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening is tied to the resumed state, so status saves made while the screen is paused
        // do not reach the holiday row until it is bound again.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop unregisters as well, after pause has already done so.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
