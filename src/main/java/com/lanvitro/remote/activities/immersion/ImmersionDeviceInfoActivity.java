/*
 * Hosts the immersion device-info preference screen: it sets up the layout and a toolbar whose
 * navigation closes the activity, places PreferenceImmersionDeviceInfoFragment in the preference
 * container, and logs a screen view each time it resumes.
 */
package com.lanvitro.remote.activities.immersion;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.lanvitro.remote.R;
import com.lanvitro.remote.activities.BaseActivity;
import com.lanvitro.remote.preferences.immersion.PreferenceImmersionDeviceInfoFragment;
import com.lanvitro.remote.utils.App;
import com.lanvitro.remote.utils.Utils;

public class ImmersionDeviceInfoActivity extends BaseActivity {
    private static final String TAG = ImmersionDeviceInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersion_device_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // Using replace rather than add means that when the activity is recreated and the manager
        // restores the old fragment, the new one takes its place and the container holds only one.
        getSupportFragmentManager().beginTransaction().replace(R.id.preference_container, new PreferenceImmersionDeviceInfoFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App) getApplication()).logScreen("immersion_info", TAG);
        Utils.log(this, Log.DEBUG, TAG, "3036");
    }
}
