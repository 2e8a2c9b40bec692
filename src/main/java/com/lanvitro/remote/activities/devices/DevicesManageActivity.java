/*
 * Lists the devices the user has, built from the stored STATUS and DEVICE_INFO preferences and
 * shown in a RecyclerView through DeviceItemAdapter. A heating entry needs both a heating status
 * and heating device info, while an immersion entry needs only an immersion status. The title
 * shows the device count through a plurals resource, and a button leading to DeviceSetupActivity
 * appears while fewer than two devices are listed. The list is built once in onCreate, not on
 * resume, so changes made on other screens appear only after the activity is recreated.
 * showServiceErrorAlert separately raises one alert for each subscription service error.
 */
package com.lanvitro.remote.activities.devices;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.activities.heating.HeatingSettingsActivity;
import com.lanvitro.remote.activities.immersion.ImmersionSettingsActivity;
import com.lanvitro.remote.adapters.DeviceItemAdapter;
import com.lanvitro.remote.classes.DeviceInfo;
import com.lanvitro.remote.classes.DeviceItem;
import com.lanvitro.remote.classes.ServiceError;
import com.lanvitro.remote.classes.Status;
import com.lanvitro.remote.classes.heating.HeatingDeviceInfo;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.SharedPreferenceHelper;
import com.lanvitro.remote.utils.Utils;

import java.util.ArrayList;

public class DevicesManageActivity extends BaseActivity {

    private static final String TAG = DevicesManageActivity.class.getSimpleName();

    /**
     * Shared with the adapter by reference and filled before the adapter is created. Nothing here
     * clears it, so running setupDevicesList twice would append duplicate items.
     */
    private final ArrayList<DeviceItem> devicesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_manage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Must run before the adapter is constructed. It also sets the title and the setup button,
        // so it depends on the content view already being set.
        setupDevicesList();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        RecyclerView.Adapter mAdapter = new DeviceItemAdapter(devicesList);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setupDevicesList() {
        // If no Status is stored, the list stays empty, the title shows a count of 0 and the setup
        // button is shown.
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        if (status != null) {
            if (status.getHeatingStatus() != null) {
                DeviceInfo deviceInfo = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.DEVICE_INFO", DeviceInfo.class);
                if (deviceInfo != null) {
                    HeatingDeviceInfo heatingDeviceInfo = deviceInfo.getHeatingDeviceInfo();
                    if (heatingDeviceInfo != null) {
                        DeviceItem deviceItem = new DeviceItem();

                        HeatingDeviceInfo.SubscriptionStatus subscriptionStatus = heatingDeviceInfo.getSubscriptionStatus();
                        // An expired or disabled subscription leaves the item without an intent,
                        // but the item is still listed with its status. A null subscription status
                        // passes this test and gets an intent.
                        if (subscriptionStatus != HeatingDeviceInfo.SubscriptionStatus.expired && subscriptionStatus != HeatingDeviceInfo.SubscriptionStatus.disabled) {
                            deviceItem.setIntent(new Intent(this, HeatingSettingsActivity.class));
                        }

                        deviceItem.setImageResId(R.drawable.img_device_heating);
                        deviceItem.setName(getString(R.string.device_brand_heating_full));
                        deviceItem.setSubscriptionStatus(subscriptionStatus);

                        devicesList.add(deviceItem);
                    }
                }
            }

            // The immersion item always gets an intent and never gets a subscription status.
            if (status.getImmersionStatus() != null) {
                DeviceItem deviceItem = new DeviceItem();
                deviceItem.setIntent(new Intent(this, ImmersionSettingsActivity.class));
                deviceItem.setName(getString(R.string.device_brand_immersion_full));
                deviceItem.setImageResId(R.drawable.img_device_immersion);
                devicesList.add(deviceItem);
            }
        }

        TextView devicesTitle = findViewById(R.id.title);
        Resources res = getResources();
        // The size is passed twice: once to pick the plural form and once as the format argument.
        // For example, a single listed device selects the "one" form with the number 1.
        devicesTitle.setText(res.getQuantityString(R.plurals.device_count, devicesList.size(), devicesList.size()));

        Button btnSetupDevice = findViewById(R.id.btn_setup_device);
        // Two device types exist here, so with both listed nothing is left to set up. For example,
        // with only immersion listed the size is 1 and the button is shown.
        if (devicesList.size() < 2) {
            btnSetupDevice.setVisibility(View.VISIBLE);
            btnSetupDevice.setOnClickListener(v ->
                    startActivity(new Intent(DevicesManageActivity.this, DeviceSetupActivity.class))
            );
        } else {
            btnSetupDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Assumes a Status is stored and that its error list is non-null. It reads the Status again
     * rather than using the list built at creation.
     */
    public void showServiceErrorAlert() {
        Status status = SharedPreferenceHelper.getPref(this, "com.lanvitro.remote.STATUS", Status.class);
        ArrayList<ServiceError> serviceErrors = status.getServiceErrors();
        for (int i = 0; i < serviceErrors.size(); i++) {
            ServiceError serviceError = serviceErrors.get(i);
            // Only subscription errors produce alerts, and each one gets its own alert, so several
            // can appear in turn.
            if (serviceError.getType() != ServiceError.Type.subscription) {
                continue;
            }

            // There are three cases. If both a URL title and a URL are set, the positive button
            // opens the URL. If a URL title is set without a URL, the button is shown with no
            // listener. If there is no URL title, a plain OK button is shown with no dismiss
            // title.
            if (serviceError.getTitleUrl() != null) {
                if (serviceError.getUrl() != null) {
                    DialogInterface.OnClickListener onOkClickListener = (dialog, which) -> Utils.openIntent(DevicesManageActivity.this, serviceError.getUrl(), null);
                    Utils.showAlert(this, serviceError.getTitle(), serviceError.getMessage(), serviceError.getTitleUrl(), onOkClickListener, serviceError.getTitleDismiss(), null, true);
                } else {
                    Utils.showAlert(this, serviceError.getTitle(), serviceError.getMessage(), serviceError.getTitleUrl(), null, serviceError.getTitleDismiss(), null, true);
                }
            } else {
                Utils.showAlert(this, serviceError.getTitle(), serviceError.getMessage(), getString(R.string.btn_ok), null, null, null, true);
            }
        }
    }

    @Override
    protected void onResume() {
        // Only logs the screen; unlike DeviceSetupActivity, it does not rebuild the list.
        super.onResume();
        ((App) getApplication()).logScreen("device_manage", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3016");
    }
}
