/*
 * Shows an opt-in/opt-out switch driven by the cached immersion status's dsm flag, or removes the
 * switch when the cached device info says dsm is not available. Tapping the switch does not flip
 * it; a confirmation dialog opens instead, and confirming disables the switch and sends the
 * opposite flag to the server through Retrofit. The callback writes the new flag into the cached
 * status only when the response succeeds. In every outcome it then sets the switch from the cached
 * flag and re-enables it, so the saved status alone decides what the switch shows. Unsuccessful
 * responses lead to token expiry, an error display or a fresh service update, depending on the
 * status code.
 */
package com.lanvitro.remote.preferences.immersion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.lanvitro.remote.R;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceType;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.immersion.ImmersionDeviceInfo;
import com.lanvitro.remote.classes.immersion.ImmersionStatus;
import com.lanvitro.remote.retrofit.RetrofitInstance;
import com.lanvitro.remote.retrofit.RetrofitService;
import com.lanvitro.remote.utils.ServiceUpdate;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferenceImmersionModeFragment extends PreferenceFragmentCompat {

    private static final String TAG = PreferenceImmersionModeFragment.class.getSimpleName();

    private Context context;
    /**
     * Kept as a field so the asynchronous callback in updateDsm can reset and re-enable it.
     */
    private SwitchPreference toggleUtility;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(R.xml.preferences_immersion_mode);

        context = getContext();
        setupToggleUtility();
    }

    private void setupToggleUtility() {
        toggleUtility = findPreference("toggleUtility");
        if (toggleUtility != null) {
            ImmersionDeviceInfo immersionDeviceInfo = SharedPreferenceHelper
                    .getPref(getActivity(), "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class)
                    .getImmersionDeviceInfo();
            // With no cached device info, the switch is neither set up nor removed and keeps its
            // XML defaults.
            if (immersionDeviceInfo != null) {
                if (immersionDeviceInfo.isDsmAvailable()) {
                    ImmersionStatus immersionStatus = SharedPreferenceHelper
                            .getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class)
                            .getImmersionStatus();
                    toggleUtility.setChecked(immersionStatus.isDsmEnabled());
                    toggleUtility.setOnPreferenceChangeListener((preference, newValue) -> {
                        // Re-reads the saved status on each tap rather than reusing the one from
                        // setup, so the dialog and the requested value follow the latest confirmed
                        // flag.
                        ImmersionStatus status = SharedPreferenceHelper
                                .getPref(getActivity(), "com.lanvitro.remote.STATUS", Status.class)
                                .getImmersionStatus();

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Requests the opposite of the saved flag. Disabling the switch blocks
                        // further taps until the callback re-enables it.
                        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                            toggleUtility.setEnabled(false);
                            updateDsm(!status.isDsmEnabled());
                        };

                        if (status.isDsmEnabled()) {
                            builder.setTitle("Opt Out");
                            builder.setMessage(getString(R.string.mode_utility_opt, "out"));
                            builder.setPositiveButton(getString(R.string.btn_opt_out), clickListener);
                        } else {
                            builder.setTitle("Opt In");
                            builder.setMessage(getString(R.string.mode_utility_opt, "in"));
                            builder.setPositiveButton(getString(R.string.btn_opt_in), clickListener);
                        }

                        // Cancel has no listener, so nothing is sent and the switch keeps its
                        // state.
                        builder.setNegativeButton(getString(R.string.btn_cancel), null);
                        builder.show();

                        // The switch is only updated once the server confirms the change
                        return false;
                    });
                } else {
                    // When dsm is unavailable the switch is removed from the screen; if no
                    // "preferenceScreen" key is found, it stays.
                    PreferenceScreen preferenceScreen = findPreference("preferenceScreen");
                    if(preferenceScreen != null) {
                        preferenceScreen.removePreference(toggleUtility);
                    }
                }
            }
        }
    }

    private void updateDsm(boolean dsmEnabled) {
        Utils.log(context, Log.DEBUG, TAG, "2014/c");

        // Loaded before the call and captured by the callback, which changes and saves this same
        // object.
        Status status = SharedPreferenceHelper
                .getPref(context, "com.lanvitro.remote.STATUS", Status.class);

        RetrofitService service = RetrofitInstance.getRetrofitInstance(getActivity()).create(RetrofitService.class);
        Call<JsonObject> call = service.updateDsm(Utils.getToken(context), dsmEnabled);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Utils.log(context, Log.DEBUG, TAG, "2014/r/" + response.code());

                if (response.isSuccessful()) {
                    status.getImmersionStatus().setDsmEnabled(dsmEnabled);
                    SharedPreferenceHelper.savePref(context, "com.lanvitro.remote.STATUS", status);
                } else {
                    // Status codes are routed as follows: 401 marks the token as expired, 500
                    // shows an error built from the response, and any other failing code asks for
                    // a fresh immersion service update.
                    if (response.code() == 401) {
                        Utils.markTokenAsExpired(context);
                    } else if (response.code() == 500) {
                        Utils.showError(context, response);
                    } else {
                        ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
                    }
                }

                // Runs for success and error alike. On success the switch shows the new flag;
                // otherwise it shows the unchanged saved flag, which undoes nothing because the
                // switch was never flipped.
                toggleUtility.setChecked(status.getImmersionStatus().isDsmEnabled());
                toggleUtility.setEnabled(true);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure also restores the switch from the saved flag before requesting
                // a service update.
                toggleUtility.setChecked(status.getImmersionStatus().isDsmEnabled());
                toggleUtility.setEnabled(true);
                Utils.log(context, Log.ERROR, TAG, "2014/e/" + t.getMessage());

                ServiceUpdate.getServiceUpdate(context, DeviceType.immersion);
            }
        });
    }

}
