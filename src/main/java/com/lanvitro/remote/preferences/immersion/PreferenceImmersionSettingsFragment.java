/*
 * Builds the main immersion settings screen: a mode row, an optional target-temperature row, a
 * Wi-Fi row and a device-info link, each filled from status, device info or app features cached in
 * shared preferences. The mode, Wi-Fi and device-info rows open other activities. The target
 * temperature is changed through a number-picker dialog that posts to the server; on success it
 * updates the thermostat field, the saved status and the summary together. While the fragment is
 * resumed, a Handler loop runs getApiData, which enqueues a one-off device-info worker, refreshes
 * the Wi-Fi row on a 200 result and reposts itself after STATUS_UPDATE_INTERVAL. onPause ends the
 * loop by removing the callback and clearing the runnable field.
 */
package com.lanvitro.remote.preferences.immersion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.ModeActivity;
import com.lanvitro.remote.activities.immersion.ImmersionDeviceInfoActivity;
import com.lanvitro.remote.activities.immersion.ImmersionWifiSetupActivity;
import com.lanvitro.remote.classes.AppFeatures;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Mode;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.NetworkConnectionInterceptor;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.services.GetStatusService;
import com.lanvitro.remote.utils.Constants;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.lanvitro.remote.workers.GetDeviceInfoWorker;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferenceImmersionSettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = PreferenceImmersionSettingsFragment.class.getSimpleName();

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * fragment; the polling loop runs there.
     */
    private final Handler handler = new Handler();

    private Context context;

    /**
     * The current polling runnable. It is non-null only between onResume and onPause, and
     * getApiData compares against it to decide whether to reschedule.
     */
    private Runnable runnableGetDeviceInfo;

    /**
     * Set by setupMode, which must run before setupSetTemperature because that method does nothing
     * while this is null.
     */
    private ImmersionStatus immersionStatus;

    private Preference setTemperature;

    /**
     * A field because updateTemperature and its callback read the picked value after the dialog
     * has closed.
     */
    private NumberPicker numberPicker;
    /**
     * The last target temperature confirmed by the server, or loaded from status; -1 from status
     * means no value is available.
     */
    private int thermostat;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(R.xml.preferences_immersion_settings);

        context = getContext();
        // Order matters: setupMode loads immersionStatus, which setupSetTemperature then reads.
        setupMode();
        setupSetTemperature();
        setupWiFiSetup();
        setupDeviceInfo();
    }

    private void setupMode() {
        immersionStatus = SharedPreferenceHelper
                .getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class)
                .getImmersionStatus();
        Preference mode = findPreference("mode");
        if(mode != null) {
            if (immersionStatus != null) {
                // Any mode other than the two schedule modes, including null, is shown as always
                // on.
                if (immersionStatus.getMode() == Mode.scheduleOn) {
                    mode.setSummary(getString(R.string.mode_schedule_on));
                    mode.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_schedule_on));
                } else if (immersionStatus.getMode() == Mode.scheduleOff) {
                    mode.setSummary(getString(R.string.mode_schedule_off));
                    mode.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_schedule_off));
                } else {
                    mode.setSummary(getString(R.string.mode_always_on));
                    mode.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_always_on));
                }
                mode.setOnPreferenceClickListener(preference -> {
                    // Passes the device type name so the mode screen knows which device it is
                    // editing.
                    startActivity(new Intent(context, ModeActivity.class)
                            .putExtra("deviceType", DeviceType.immersion.name()));
                    return true;
                });
            }
        }
    }

    private void setupSetTemperature() {
        setTemperature = findPreference("setTemperature");
        if (setTemperature != null && immersionStatus != null) {
            AppFeatures.ImmersionAppFeatures immersionAppFeatures = null;
            AppFeatures appFeatures = SharedPreferenceHelper
                    .getPref(context, "com.lanvitro.remote.APP_FEATURES", AppFeatures.class);
            if (appFeatures != null) {
                immersionAppFeatures = appFeatures.getImmersionAppFeatures();
            }
            // The row is shown only when cached app features exist and enable setting the
            // temperature; otherwise it is hidden.
            if (immersionAppFeatures != null && immersionAppFeatures.isSetTemperature()) {
                setTemperature.setVisible(true);
                thermostat = immersionStatus.getThermostat();
                // When status reports -1, the row stays visible but gets no click listener and no
                // summary.
                if (thermostat != -1) {
                    setTemperature.setEnabled(true);
                    setTemperature.setOnPreferenceClickListener(preference -> {
                        showSetTemperatureDialog();
                        return true;
                    });
                    updateSetTemperatureSummary();
                }
            } else {
                setTemperature.setVisible(false);
            }
        }
    }

    private void updateSetTemperatureSummary() {
        // For example, thermostat 55 gives "Target temp: " followed by the degree_value string
        // formatted with 55.
        setTemperature.setSummary("Target temp: " + getString(R.string.degree_value, thermostat));
    }

    private void showSetTemperatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The list view is passed only for layout parameters; with attachToRoot false, the dialog
        // builder takes ownership of the view.
        View customLayout = getLayoutInflater().inflate(R.layout.dialog_set_temperature, getListView(), false);
        builder.setView(customLayout);

        numberPicker = customLayout.findViewById(R.id.number_picker);
        numberPicker.setMaxValue(Constants.IMMERSION_MAX_TEMP);
        numberPicker.setMinValue(Constants.IMMERSION_MIN_TEMP);
        // Starts at the saved thermostat within the min and max constants; with wrapping off,
        // scrolling stops at both ends instead of cycling.
        numberPicker.setValue(immersionStatus.getThermostat());
        numberPicker.setWrapSelectorWheel(false);

        // The dialog layout's description icon and text are hidden for this use.
        ImageView descriptionIcon = customLayout.findViewById(R.id.description_icon);
        descriptionIcon.setVisibility(View.GONE);

        TextView description = customLayout.findViewById(R.id.description);
        description.setVisibility(View.GONE);

        builder.setPositiveButton(R.string.btn_apply, (dialog, which) -> {
            int selected = numberPicker.getValue();
            // Values outside 50-65 need an extra confirmation
            if (selected > Constants.IMMERSION_MAX_RECOMMENDED_TEMP || selected < Constants.IMMERSION_MIN_RECOMMENDED_TEMP) {
                AlertDialog.Builder tempBuilder = new AlertDialog.Builder(context);
                // For example, a value below the recommended minimum says "lower" and one above
                // the recommended maximum says "higher".
                String descriptor = selected < Constants.IMMERSION_MIN_RECOMMENDED_TEMP ? "lower" : "higher";
                tempBuilder.setTitle("Temperature warning");
                tempBuilder.setMessage(getString(R.string.temp_warning, descriptor));
                // Confirming the warning sends the value without comparing it to the current
                // thermostat.
                tempBuilder.setPositiveButton(R.string.btn_apply, ((tempDialog, tempWhich) -> {
                    updateTemperature();
                    Utils.log(context, Log.DEBUG, TAG, "1410/" + thermostat + " - " + numberPicker.getValue());
                }));
                tempBuilder.setNegativeButton(R.string.btn_cancel, null);
                tempBuilder.show();
            } else {
                // An in-range value equal to the current thermostat sends no request and is only
                // logged.
                if (numberPicker.getValue() != thermostat) {
                    updateTemperature();
                }
                Utils.log(context, Log.DEBUG, TAG, "1410/" + thermostat + " - " + numberPicker.getValue());
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, null);

        builder.show();
    }

    private void updateTemperature() {
        // Read before the call and captured by the callback, which writes the new thermostat into
        // this object and saves it.
        Status status = SharedPreferenceHelper
                .getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        // Sent as an empty options map with the request.
        HashMap<String, Integer> options = new HashMap<>();

        Utils.log(context, Log.DEBUG, TAG, "2025/c/" + DeviceType.immersion.name());

        RetrofitService service = RetrofitInstance.getRetrofitInstance(context).create(RetrofitService.class);
        // The picker value is read when the request is built; the callback reads it again on
        // success.
        Call<JsonObject> call = service.updateTemperature(Utils.getToken(context), DeviceType.immersion.toString(), numberPicker.getValue(), options);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2025/r/" + response.code());

                if (response.isSuccessful()) {
                    // Updates the field, the saved status and the summary together, so the next
                    // dialog and the next comparison use the confirmed value.
                    thermostat = numberPicker.getValue();
                    status.getImmersionStatus().setThermostat(thermostat);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                    updateSetTemperatureSummary();
                } else {
                    // Uses the same routing as other requests: 401 expires the token, 500 shows
                    // the error, and any other code triggers a service update.
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Utils.log(context, Log.ERROR, TAG, "2025/e/" + t.getMessage());
                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
            }
        });
    }

    private void setupWiFiSetup(){
        Preference preference = findPreference("wiFi");
        if (preference != null) {
            ImmersionDeviceInfo immersionDeviceInfo = SharedPreferenceHelper
                    .getPref(context, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class)
                    .getImmersionDeviceInfo();
            if (immersionDeviceInfo != null) {
                String wiFi = immersionDeviceInfo.getWifiSsid();
                // A null SSID or the SSID "testwifi" is shown as not set up.
                if (wiFi == null || wiFi.equals("testwifi")) {
                    preference.setSummary("Not Set Up");
                } else if (!immersionDeviceInfo.isWifiConnected()) {
                    // For example, SSID "Home" becomes "Home - Not Connected", with the span from
                    // the first "- Not Connected" to the end shown in bold red.
                    String summary = wiFi + " - Not Connected";
                    Spannable spannableSummary = new SpannableString(summary);
                    spannableSummary.setSpan(new StyleSpan(Typeface.BOLD), summary.indexOf("- Not Connected"), summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableSummary.setSpan(
                            new ForegroundColorSpan(context.getColor(R.color.colorRed)),
                            summary.indexOf("- Not Connected"),
                            summary.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    preference.setSummary(spannableSummary);
                } else {
                    preference.setSummary(wiFi);
                }
                // The tap handler is attached whatever the summary is, but only when cached device
                // info exists.
                preference.setOnPreferenceClickListener(preference1 -> {
                    startActivity(new Intent(context, ImmersionWifiSetupActivity.class));
                    return true;
                });
            }
        }
    }

    private void setupDeviceInfo() {
        Preference preference = findPreference("deviceInfo");
        if (preference != null) {
            preference.setOnPreferenceClickListener(preference1 -> {
                startActivity(new Intent(context, ImmersionDeviceInfoActivity.class));
                return true;
            });
        }
    }

    private void getApiData() {
        // Without a connection, no work is enqueued and nothing reposts the runnable, so polling
        // stops until the next onResume.
        if (new NetworkConnectionInterceptor(context).isConnected()) {
            WorkManager workManager = WorkManager.getInstance(context);
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(GetDeviceInfoWorker.class)
                    .build();
            workManager.enqueue(workRequest);
            // Captures the runnable that started this work so the observer can later tell whether
            // the fragment was paused or resumed again in the meantime.
            final Runnable currentRunnable = runnableGetDeviceInfo;
            workManager.getWorkInfoByIdLiveData(workRequest.getId())
                    .observe(this, workInfo -> {
                        // Only finished states go on. Failed or cancelled work skips the response
                        // handling but still reschedules.
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                // Defaults to 0 if the worker wrote no code; 0 and codes other
                                // than 200 and 401 lead only to rescheduling.
                                int responseCode = workInfo.getOutputData().getInt("responseCode", 0);
                                if (responseCode == 200) {
                                    // A 200 result re-reads the cached device info to refresh the
                                    // Wi-Fi summary.
                                    setupWiFiSetup();
                                } else if (responseCode == 401) {
                                    Utils.markTokenAsExpired(context);
                                }
                            }
                            // Reschedules only if the runnable that started this work is still
                            // the current one, so a later resume's loop is not duplicated.
                            if (currentRunnable != null && currentRunnable == runnableGetDeviceInfo) {
                                handler.postDelayed(runnableGetDeviceInfo, GetStatusService.STATUS_UPDATE_INTERVAL);
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on each resume so a mode chosen in the mode screen shows on return.
        setupMode();
        runnableGetDeviceInfo = this::getApiData;
        // The first fetch is posted at once; later fetches come from postDelayed in getApiData.
        handler.post(runnableGetDeviceInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending post. Clearing the field makes an observer that finishes later fail
        // the identity check, so it does not restart the loop.
        handler.removeCallbacks(runnableGetDeviceInfo);
        this.runnableGetDeviceInfo = null;
    }

}
