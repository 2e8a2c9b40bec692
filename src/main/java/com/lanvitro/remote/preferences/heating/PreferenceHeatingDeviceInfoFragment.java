/*
 * Fills the heating device info screen from saved device info and status, and offers a way to ask
 * the service for fresh status. onCreatePreferences inflates the XML and stores the context. It
 * runs the setup steps only when device info is saved, and sets heatingDeviceInfo first because
 * the steps read it; without saved device info every row keeps its XML defaults. Get status asks
 * for confirmation in a dialog and then sends a request whose outcome is only logged, so the
 * screen is not refreshed by it.
 */
package com.lanvitro.remote.preferences.heating;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.classes.heating.HeatingStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PreferenceHeatingDeviceInfoFragment extends PreferenceFragmentCompat {

    private final static String TAG = "PreferenceHeatingDeviceInfoFragment";

    private Context context;
    /**
     * Set in onCreatePreferences before any setup helper runs. The helpers assume it is non-null.
     */
    private HeatingDeviceInfo heatingDeviceInfo;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_heating_device_info);

        context = getContext();

        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);

        if (deviceInfo != null) {
            heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
            // Each helper checks its own preference for null, so leaving a key out of the XML
            // skips that row instead of failing.
            setupSerialNumber();
            setupFirmwareVersion();
            setupSubscriptionRenewal();
            setupDataLastUpdated();
            setupGetStatus();
        }
    }

    private void setupSerialNumber() {
        Preference pref = findPreference("serialNumber");

        if (pref != null) {
            pref.setSummary(heatingDeviceInfo.getSerialNumber());
        }
    }

    private void setupFirmwareVersion() {
        Preference pref = findPreference("firmwareVersion");

        if (pref != null) {
            pref.setSummary(heatingDeviceInfo.getFirmwareVersion());
        }
    }

    private void setupSubscriptionRenewal() {
        Preference pref = findPreference("subscriptionRenewal");

        if (pref != null) {
            // With no renewal date the row is hidden rather than left blank.
            if (heatingDeviceInfo.getSubscriptionRenewalDate() != null) {
                pref.setSummary(heatingDeviceInfo.getSubscriptionRenewalDate());
            } else {
                pref.setVisible(false);
            }
        }
    }

    private void setupDataLastUpdated() {
        Preference pref = findPreference("dataLastUpdated");

        if (pref != null) {
            Status status = SharedPreferenceHelper.getPref(context, "com.lanvitro.remote.STATUS", Status.class);

            // When no status is saved, the row keeps its XML summary. When status exists but has
            // no update time, the summary is "-".
            if (status != null) {
                HeatingStatus heatingStatus = status.getHeatingStatus();

                if (heatingStatus.getUpdatedAt() != null) {
                    Date date = heatingStatus.getUpdatedAt();
                    String time;
                    String dateLabel = "";

                    // The date prefix appears only for updates from a day other than today, judged
                    // in the device's time zone. The pattern ends in ", " so it joins the time
                    // directly: an update today at 14:05 reads "14:05", and an earlier one reads
                    // as the month name and day, a comma, then the time.
                    if (!DateUtils.isToday(date.getTime())) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, ", Locale.getDefault());
                        dateLabel = dateFormat.format(date);
                    }
                    // Follows the user's 12/24-hour system setting: 14:05 shows as "14:05" in
                    // 24-hour mode and as "2:05 PM" (in an English locale) otherwise.
                    if (DateFormat.is24HourFormat(context)) {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        time = timeFormat.format(date);
                    } else {
                        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
                        time = timeFormat.format(date);
                    }
                    pref.setSummary(dateLabel + time);
                } else {
                    pref.setSummary("-");
                }
            }
        }
    }

    private void setupGetStatus() {
        Preference pref = findPreference("getStatus");

        if (pref != null) {
            // Returning true marks the click as handled, so the preference's default click
            // handling does not run.
            pref.setOnPreferenceClickListener(preference -> {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.heating_get_status_title));
                builder.setMessage(getString(R.string.heating_get_status_desc));
                builder.setPositiveButton(R.string.btn_confirm, (DialogInterface dialogInterface, int i) -> {
                    requestStatus();
                });
                // A null listener on Cancel just dismisses the dialog without sending anything.
                builder.setNegativeButton(R.string.btn_cancel, null);
                builder.show();

                return true;
            });
        }
    }

    /**
     * Builds a service from the shared Retrofit instance and sends the saved token. Retrofit
     * delivers HTTP error codes to onResponse and only transport failures to onFailure, and both
     * only log. Nothing is retried, saved or redrawn here.
     */
    private void requestStatus() {
        Utils.log(context, Log.DEBUG, TAG, "2027/c");

        Retrofit retrofit = RetrofitInstance.getRetrofitInstance(context);
        RetrofitService service = retrofit.create(RetrofitService.class);

        service.requestStatus(Utils.getToken(context)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2027/r/" + response.code());
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2027/e/" + t.getMessage());
            }
        });
    };
}
