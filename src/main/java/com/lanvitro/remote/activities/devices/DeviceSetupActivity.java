/*
 * Lets the user choose one device type to set up, heating or immersion, and opens the matching
 * setup screen. onCreate only caches the views. onResume rebuilds the choice each time the screen
 * returns: it clears the selection, disables Next, and hides any card whose device info is already
 * stored under the DEVICE_INFO preference. The two border images hold the selection state, and the
 * Next handler reads their visibility to decide which activity to start.
 */
package com.lanvitro.remote.activities.devices;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.heating.HeatingSetupActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSetupActivity;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

public class DeviceSetupActivity extends BaseActivity {

    private static final String TAG = DeviceSetupActivity.class.getSimpleName();

    private Button btnNext;

    private CardView deviceHeating;
    private ImageView deviceHeatingBorderSelected;

    private CardView deviceImmersion;
    private ImageView deviceImmersionBorderSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        setupChooseDevices();
    }

    /**
     * Only caches view references; updateChooseDevices dereferences these fields, which is safe
     * because onResume always runs after onCreate.
     */
    private void setupChooseDevices() {
        btnNext = findViewById(R.id.btn_next);

        deviceImmersion = findViewById(R.id.device_immersion);
        deviceImmersionBorderSelected = findViewById(R.id.device_immersion_border_selected);

        deviceHeating = findViewById(R.id.device_heating);
        deviceHeatingBorderSelected = findViewById(R.id.device_heating_border_selected);
    }

    /**
     * Runs on every resume, so coming back from a setup screen resets the choice and re-reads the
     * stored device info.
     */
    private void updateChooseDevices() {
        btnNext.setEnabled(false);
        deviceImmersionBorderSelected.setVisibility(View.INVISIBLE);
        deviceHeatingBorderSelected.setVisibility(View.INVISIBLE);

        // A null result leaves both cards clickable; the same object drives both checks below.
        DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
        if (deviceInfo != null && deviceInfo.getImmersionDeviceInfo() != null) {
            // The card gets no click listener, so it cannot be selected. No step here makes a card
            // visible again, so a hidden card stays hidden for the life of this activity instance.
            deviceImmersion.setVisibility(View.GONE);
        } else {
            deviceImmersion.setOnClickListener(v -> {
                // Tapping a selected card leaves it selected, and selecting one clears the other,
                // so at most one border is ever visible.
                if (deviceImmersionBorderSelected.getVisibility() == View.INVISIBLE) {
                    deviceImmersionBorderSelected.setVisibility(View.VISIBLE);
                    deviceHeatingBorderSelected.setVisibility(View.INVISIBLE);
                }
                btnNext.setEnabled(true);
            });
        }

        if (deviceInfo != null && deviceInfo.getHeatingDeviceInfo() != null) {
            deviceHeating.setVisibility(View.GONE);
        } else {
            deviceHeating.setOnClickListener(v -> {
                if (deviceHeatingBorderSelected.getVisibility() == View.INVISIBLE) {
                    deviceHeatingBorderSelected.setVisibility(View.VISIBLE);
                    deviceImmersionBorderSelected.setVisibility(View.INVISIBLE);
                }
                btnNext.setEnabled(true);
            });
        }

        // Next is enabled only after a card tap, so exactly one border is visible here. Heating is
        // checked first and every other case falls to immersion.
        btnNext.setOnClickListener(v -> {
            Intent intent;
            if (deviceHeatingBorderSelected.getVisibility() == View.VISIBLE) {
                intent = new Intent(DeviceSetupActivity.this, HeatingSetupActivity.class);
            } else {
                intent = new Intent(DeviceSetupActivity.this, ImmersionSetupActivity.class);
            }
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("device_setup", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3017");
        // Called after logging so the choices reflect preferences saved while this screen was in
        // the background.
        updateChooseDevices();
    }
}
